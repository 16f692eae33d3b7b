package com.galravik.usaclassicrockradio;

final class Radio97152$16 implements MetadataCallback {
    final Radio97152 this$0;
    final AudioItem item;

    Radio97152$16(Radio97152 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackMetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new track details.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        // Without metadata the fields are cleared, so values from a track shown earlier do not
        // remain.
        if (paramTrackMetadata != null)
        {
            this$0.trackInfoArtist = paramTrackMetadata.artist;
            this$0.trackInfoAlbum = paramTrackMetadata.album;
            this$0.trackInfoYear = paramTrackMetadata.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
