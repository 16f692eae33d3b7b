package com.galravik.usaclassicrockradio;

/**
 * Fills the track-info fields and shows dialog 2. Null metadata clears artist, album and year so
 * values from an earlier track are not shown.
 */
final class TrackMetadataCallback implements MetadataCallback
{
    final Radio98295 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio98295 radio_, AudioItem item_)
    {
	radio = radio_;
	item = item_;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
	radio.removeDialog(3);
	Radio98295.access$5200(radio);
	radio.trackInfoTitle = item.title;
	if (metadata != null) {
	    radio.trackInfoArtist = metadata.artist;
	    radio.trackInfoAlbum = metadata.album;
	    radio.trackInfoYear = metadata.year;
	}
	else {
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	}
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	Radio98295.access$5000(radio);
	radio.showingTrackInfo = true;
	Radio98295.access$5400(radio);
	radio.showDialog(2);
    }
}
