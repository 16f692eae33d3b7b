package com.galravik.usaclassicrockradio;

final class Radio98303$17 implements Runnable {
    
    final Radio98303 this$0;
    final AudioItem val$item;
    
    @Override
    public final void run() {
        // Same as the metadata path but with no metadata. Artist, album and year are cleared so
        // older values do not remain.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    Radio98303$17(Radio98303 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }
}
