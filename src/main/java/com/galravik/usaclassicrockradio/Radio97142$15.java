/*
 * Forwards track-info results for the captured item to the radio instance, and keeps some error
 * messages.
 */
package com.galravik.usaclassicrockradio;

final class Radio97142$15 implements StreamInfoTask2.AudioFocusListener {
    final Radio97142 radio;
    final AudioItem item;

    Radio97142$15(Radio97142 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other error code is ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = message;
        }
    }
}
