package com.galravik.usaclassicrockradio;

final class Radio98303$16 implements MetadataCallback {
    
    final Radio98303 this$0;
    final AudioItem val$item;
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this info comes from item metadata, not a stream.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
    
    Radio98303$16(Radio98303 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }
}
