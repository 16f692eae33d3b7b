package com.galravik.usaclassicrockradio;

final class Radio98299$15 implements StreamInfoTask2.AudioFocusListener {
    final Radio98299 activity;
    final AudioItem item;

    Radio98299$15(Radio98299 radio98299, AudioItem audioItem) {
        this.activity = radio98299;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml. Any other code is dropped
        // without being recorded.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
