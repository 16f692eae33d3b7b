/*
 * Listener tied to one Radio98297 and AudioItem: track info is passed to radio.showTrackInfo for
 * that item, and some errors record the returned html.
 */
package com.galravik.usaclassicrockradio;

final class Radio98297$15 implements StreamInfoTask2.AudioFocusListener {

    Radio98297$15(final Radio98297 owner, final AudioItem audioItem) {
        radio = owner;
        item = audioItem;
    }

    /**
     * Only codes -3 and -1 store html in radio.lastBadHtml; any other code leaves the earlier
     * value in place.
     */
    @Override
    public final void onError(String html, int errorCode) {
        // only these error codes keep the returned stream URL
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = html;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    final Radio98297 radio;
    final AudioItem item;
}
