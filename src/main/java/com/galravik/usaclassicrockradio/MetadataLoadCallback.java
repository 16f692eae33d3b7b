/*
 * Fills the host activity's track-info fields when metadata for an item arrives, then removes
 * dialog 3 and shows dialog 2. The title and description come from the item. Artist, album and
 * year come from the metadata, or become empty strings when it is null. Clearing infoTask and
 * pendingItem marks the lookup as finished.
 */
package com.galravik.usaclassicrockradio;

final class MetadataLoadCallback implements MetadataCallback {
	private final Radio98298 activity;
	private final AudioItem item;
	MetadataLoadCallback(final Radio98298 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
