package com.galravik.usaclassicrockradio;

final class Radio97152$17 implements Runnable {
    final Radio97152 this$0;
    final AudioItem item;

    Radio97152$17(Radio97152 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
