/*
 * When track metadata arrives, closes dialog 3, clears the pending task and fills the radio's
 * track-info fields from the item and the metadata, then opens dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98300$16 implements MetadataCallback {

	Radio98300$16(final Radio98300 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio98300 radio;
	private final AudioItem item;

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			// Without metadata only the item's title and description are shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast= "";
		radio.trackInfoDescription = item.description;
		// Resets the scroll so the new dialog starts at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}

}
