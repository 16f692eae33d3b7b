/*
 * Passes the results of a stream-info lookup for one AudioItem back to Radio98303. Track info is
 * shown through showTrackInfo, and the error text is stored in lastBadHtml for selected codes.
 */
package com.galravik.usaclassicrockradio;

final class Radio98303$15 implements StreamInfoTask2.AudioFocusListener {
    
    final Radio98303 radio;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String errorText, int badHtmlErrorCode) {
        // Only codes -3 and -1 keep the stream URL; every other code is ignored.
        if ((badHtmlErrorCode == -3) || (badHtmlErrorCode == -1))
            radio.lastBadHtml = errorText;
    }
    
    Radio98303$15(Radio98303 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
}
