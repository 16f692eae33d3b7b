package com.galravik.usaclassicrockradio;

// Referenced classes of package com.galravik.usaclassicrockradio:
//            AudioItem, Radio97145, MetadataCallback, TrackMetadata

final class Radio97145$16
    implements MetadataCallback
{

    Radio97145$16( Radio97145 radio97145, AudioItem audioitem )
    {
        outer = radio97145;
        item = audioitem;
    }

    /**
     * Builds the track info dialog for this item from its metadata.
     */
    @Override
    public final void onMetadata( TrackMetadata trackmetadata )
    {
        outer.removeDialog( 3 );
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata blanks the artist, album and year so values from a previous track do not
        // remain.
        if ( trackmetadata != null )
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled and the scroll position reset before the dialog is shown, so the
        // dialog displays this item's data from the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingAudioItem = null;
        outer.showDialog( 2 );
    }

	final Radio97145 outer;
	final AudioItem item;
}
