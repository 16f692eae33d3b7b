/*
 * Fills radio's track-info fields from the item's title and description and from the metadata's
 * artist, album and year, then swaps dialog 3 for dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class TrackMetadataCallback implements MetadataCallback {
	final Radio97148 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio97148 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata a_TrackMetadata) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if (a_TrackMetadata != null) {
			radio.trackInfoArtist = a_TrackMetadata.artist;
			radio.trackInfoAlbum = a_TrackMetadata.album;
			radio.trackInfoYear = a_TrackMetadata.year;
		}
		else {
			// Without metadata these fields are blanked rather than left with the previous track's
			// values.
			radio.trackInfoArtist =
			radio.trackInfoAlbum =
			radio.trackInfoYear = "";
		}
		// Shoutcast info is cleared on both paths, so the dialog never shows an old value.
		radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
	    radio.showingTrackInfo = true;
        // The pending item is cleared after the fields are set.
        radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
