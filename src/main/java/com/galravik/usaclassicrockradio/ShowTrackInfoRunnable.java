package com.galravik.usaclassicrockradio;

/**
 * Shows track info using only the item's title and description. All other fields are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio97148 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio97148 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
	    radio.toggleShuffleButtonForTrackInfoDialog();
	    // Here the dialog is prepared before the fields are filled.
	    radio.prepareTrackInfoDialog();
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist =
	    radio.trackInfoAlbum =
	    radio.trackInfoYear =
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
		radio.positionTrackInfoDialog();
	    radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
