package com.galravik.usaclassicrockradio;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio97150 radio;
	final AudioItem item;
	ShowTrackInfoRunnable(Radio97150 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void run() {

    	// This works like TrackMetadataCallback without metadata: only the title and description
    	// come from the item.
    	radio.removeDialog(3);

    	radio.initializeOptOutSharingSettings();

		radio.setDialogListener();

		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
