/*
 * Closes dialog 3, clears the pending task and opens dialog 2 showing only the item's title and
 * description, with artist, album, year and shoutcast left blank.
 */
package com.galravik.usaclassicrockradio;

final class Radio98300$17 implements Runnable {

	Radio98300$17(final Radio98300 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio98300 radio;
	private final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
