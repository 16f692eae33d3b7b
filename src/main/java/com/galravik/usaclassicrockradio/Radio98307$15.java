package com.galravik.usaclassicrockradio;

final class Radio98307$15 implements StreamInfoTask2.AudioFocusListener {
    final Radio98307 radio;
    final AudioItem item;

    Radio98307$15(Radio98307 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these two error codes keep the stream URL in lastBadHtml. Every other error is
        // ignored here.
        if(errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = message;
        }
    }
}
