package com.galravik.usaclassicrockradio;

final class MetadataLoadCallback implements MetadataCallback {
	private final Radio98298 activity;
	private final AudioItem item;
	MetadataLoadCallback(final Radio98298 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackMetadata(final TrackMetadata trackMetadata) {
		this.activity.removeDialog(3);
		Radio98298.access$5200(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// With no metadata the fields are cleared, so values from an earlier track are not shown.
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
		// Always cleared on this path, whatever the metadata holds.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio98298.access$5000(this.activity);
		// All track-info fields are set before showDialog(2).
		this.activity.showingTrackInfo = true;
		Radio98298.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
