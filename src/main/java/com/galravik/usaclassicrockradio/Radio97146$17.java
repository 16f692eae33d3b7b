package com.galravik.usaclassicrockradio;

final class Radio97146$17 implements Runnable {
    final Radio97146 this$0;
    final AudioItem val$audioItem;

    Radio97146$17(Radio97146 radio97146, AudioItem audioItem) {
        this.this$0 = radio97146;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
