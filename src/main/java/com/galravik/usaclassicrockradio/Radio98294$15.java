package com.galravik.usaclassicrockradio;

final class Radio98294$15
        implements StreamInfoTask2.AudioFocusListener {
    final Radio98294 radio;
    final AudioItem item;

    Radio98294$15(Radio98294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned stream URL on the radio. Any other code is
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.radio.lastBadHtml = html;
        }
    }
}
