/*
 * Fills radio's track-info fields from the AudioItem alone, with artist, album, year and shoutcast
 * left blank, then swaps dialog 3 for dialog 2.
 */
package com.galravik.usaclassicrockradio;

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
	    radio.infoTask = null;
	    // The finished request is cleared before the fields are filled.
	    radio.pendingTrackInfoItem = null;
	    radio.trackInfoTitle = item.title;
	    // The chained assignment gives all four fields the same empty string.
	    radio.trackInfoArtist =
	    radio.trackInfoAlbum =
	    radio.trackInfoYear =
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
	    radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
