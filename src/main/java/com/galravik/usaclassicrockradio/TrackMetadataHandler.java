package com.galravik.usaclassicrockradio;

/**
 * Listener for when the metadata is extracted.
 */
final class TrackMetadataHandler implements MetadataCallback {

	final AudioItem item;
	final Radio98292 outer;
	
	TrackMetadataHandler(Radio98292 mainActivity, AudioItem item) {
		this.outer = mainActivity;
		this.item = item;
	}
	
	/**
	 * Implementation of the MetadataCallback interface, called when
	 * metadata for the current playlist item has been extracted.
	 */
	@Override
	public void onMetadata(TrackMetadata metadata) {
		// The dialog is shown here so the metadata has been extracted before it is displayed
		outer.removeDialog(3);
		// The finished request's task is cleared before the new values are assigned.
		outer.trackInfoTask = null;
		
		// Title and description come from the item, artist, album and year from the metadata
		outer.trackInfoTitle = item.title;
		// A null metadata object is allowed; artist, album and year then show as empty strings.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
			// Without metadata, empty strings are displayed
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always empty on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// A new result is scrolled to the top, and the pending item is cleared
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfoItem = null;
		// Dialog 3 is removed first and dialog 2 is shown last.
		outer.showDialog(2);
	}
 
}// END TrackMetadataHandler
