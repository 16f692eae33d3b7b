/*
 * Listener bound to one AudioItem: passes track info on to the radio's showTrackInfo and keeps the
 * raw response when the error code is -3 or -1.
 */
package com.galravik.usaclassicrockradio;

final class Radio97146$15 implements StreamInfoTask2.AudioFocusListener {
    final Radio97146 radio;
    final AudioItem item;

    Radio97146$15(Radio97146 radio97146, AudioItem audioItem) {
        this.radio = radio97146;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String response, int code) {
        // Any other error code is ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = response;
        }
    }
}
