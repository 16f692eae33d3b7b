/*
 * Fills the activity's track fields from the item alone, leaving artist, album and year empty,
 * then swaps dialog 3 for dialog 2 so it opens with only the item's title and description.
 */
package com.galravik.usaclassicrockradio;

final class Radio98289$17 implements Runnable
 {
	final Radio98289 radio;
	final AudioItem item;
	
	Radio98289$17(Radio98289 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.trackInfoItem = null;
			radio.trackTitle = item.title;
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;						
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}

	}
