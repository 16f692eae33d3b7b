package com.galravik.usaclassicrockradio;

final class Radio98299$17 implements Runnable {
    final Radio98299 activity;
    final AudioItem item;

    Radio98299$17(Radio98299 radio98299, AudioItem audioItem) {
        this.activity = radio98299;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This fills the same dialog as the metadata callback, but without metadata. Only the
        // item's title and description are shown, and every other field is blank.
        this.activity.removeDialog(3);
        Radio98299.access$5200(this.activity);
        Radio98299.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio98299.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
