package com.galravik.usaclassicrockradio;

final class Radio98301$16 implements MetadataCallback
{

    final Radio98301 this$0;
    final AudioItem item;

    Radio98301$16(Radio98301 radio98301, AudioItem audioitem)
    {
        this$0 = radio98301;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed before the track info dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked so a previous track's details are
        // not shown.
        if(metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared here, whatever the metadata holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.scrollY = 0;
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
    }
}
