/*
 * Shows the track info dialog for an item without using any metadata, after closing the loading
 * dialog and clearing the lookup task and pending item.
 */
package com.galravik.usaclassicrockradio;

final class Radio97143$17 implements Runnable {

	final Radio97143 radio;

	final AudioItem item;

	Radio97143$17(Radio97143 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3); // Loading dialog
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;

		// Every metadata field is blanked, leaving only the item's title and description.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2); // track info dialog
	}
}
