/*
 * Handles a metadata result for an item by closing dialog 3, clearing the pending task, filling
 * the activity's track fields from the item and the metadata, and then opening dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98289$16 implements MetadataCallback
 {
	final Radio98289 radio;
	final AudioItem item;
	
	Radio98289$16(Radio98289 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

		@Override
		public final void onMetadata(final TrackMetadata tmd) {
			radio.removeDialog(3);
			radio.trackInfoTask = null;
			radio.trackTitle = item.title;
			// A null result still opens the dialog, with artist, album and year left empty.
			if(tmd != null) {
				radio.trackArtist = tmd.artist;
				radio.trackAlbum = tmd.album;
				radio.trackYear = tmd.year;
			} else {
				radio.trackArtist = "";
				radio.trackAlbum = "";
				radio.trackYear = "";
			}
			radio.trackShoutcast = "";
			radio.trackDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.trackInfoItem = null;
			radio.showDialog(2);			
		}

	}
