/*
 * Closes the loading dialog, fills the radio's track-info fields from the item and the received
 * metadata, then opens the track info dialog.
 */
package com.galravik.usaclassicrockradio;

final class Radio97143$16 implements MetadataCallback {

	final Radio97143 radio;

	final AudioItem item;

	Radio97143$16(Radio97143 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo) {

		radio.removeDialog(3); // Loading dialog
		radio.trackInfoTask = null;

		radio.trackInfoTitle = item.title;

		// A null reply still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {

			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {

			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Scroll position starts at zero for each track shown.
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;

		radio.showDialog(2); // track info dialog
	}
}
