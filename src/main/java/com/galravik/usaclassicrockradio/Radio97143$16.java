package com.galravik.usaclassicrockradio;

final class Radio97143$16 implements TrackInfoCallback {

	final Radio97143 radio;

	final AudioItem item;

	Radio97143$16(Radio97143 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void a(TrackInfo trackInfo) {

		// The loading dialog is removed before the track info dialog is shown.
		radio.removeDialog(3); // Loading dialog
		Radio97143.access$5200(radio);

		radio.trackInfoTitle = item.c;

		// Without track info, these fields are blanked so the dialog does not show the previous
		// track's values.
		if (trackInfo != null) {

			radio.trackInfoArtist = trackInfo.c;
			radio.trackInfoAlbum = trackInfo.d;
			radio.trackInfoYear = trackInfo.e;
		} else {

			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.d;

		Radio97143.access$5000(radio);

		// The flag is set before showDialog, so it already reads true while the dialog is being
		// created.
		radio.showingTrackInfo = true;
		Radio97143.access$5400(radio);

		radio.showDialog(2); // track info dialog
	}
}
