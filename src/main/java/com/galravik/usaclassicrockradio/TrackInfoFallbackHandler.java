package com.galravik.usaclassicrockradio;

/**
 * Provides basic track info without metadata.
 *
 */
final class TrackInfoFallbackHandler implements Runnable {

    private final AudioItem item;
    private final Radio98292 outer;

	TrackInfoFallbackHandler(Radio98292 mainActivity, AudioItem item) {
		this.outer = mainActivity;
		this.item = item;
	}

	@Override
	public void run() {
        // Same steps as TrackMetadataHandler, but the pending task and item are both cleared
        // before the fields are filled.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        // Title and description come from the item, the other fields stay empty
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}// END TrackInfoFallbackHandler
