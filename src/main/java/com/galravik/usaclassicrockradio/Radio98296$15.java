/*
 * Forwards track info from a StreamInfoTask2 lookup to Radio98296.showTrackInfo for the captured
 * AudioItem; on error codes -3 or -1 it keeps the error string in lastBadHtml.
 */
package com.galravik.usaclassicrockradio;

final class Radio98296$15 implements StreamInfoTask2.AudioFocusListener {
    final Radio98296 outer;
    final AudioItem item;

    Radio98296$15(Radio98296 radio98296, AudioItem audioitem) {
        outer = radio98296;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
