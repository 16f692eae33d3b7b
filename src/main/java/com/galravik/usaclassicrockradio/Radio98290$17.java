package com.galravik.usaclassicrockradio;

final class Radio98290$17 implements Runnable {
    final /* synthetic */ Radio98290 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio98290$17(Radio98290 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no metadata is available. It keeps only the item's title and description and
        // blanks the rest.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
