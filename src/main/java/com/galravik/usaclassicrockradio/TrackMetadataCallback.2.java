package com.galravik.usaclassicrockradio;

/** Implementation of {@link MetadataCallback} */
final class TrackMetadataCallback implements MetadataCallback {
	final Radio97150 radio;
	final AudioItem item;
	TrackMetadataCallback(Radio97150 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onMetadata(TrackMetadata metadata) {

    	// Dialog 3 is removed before dialog 2 is shown below.
    	radio.removeDialog(3);

    	radio.initializeOptOutSharingSettings();

    	radio.trackInfoTitle = item.title;

		if (metadata != null) {

			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;

		} else {

			// Empty values replace any artist, album or year left over from an earlier track.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// The fields must all be set before updateTrackInfo and showDialog read them.
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.setDialogListener();
		radio.showDialog(2);
    }
}
