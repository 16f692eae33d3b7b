package com.galravik.usaclassicrockradio;

/**
 * Passes stream metadata for the captured item on to the activity.
 */
final class Radio98303$15 implements StreamInfoTask2.AudioFocusListener {
    
    final Radio98303 this$0;
    final AudioItem val$item;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.showTrackInfo(val$item, trackInfo);
    }
    
    @Override
    public final void onError(String errorText, int badHtmlErrorCode) {
        // Only codes -3 and -1 keep the stream URL; every other code is ignored.
        if ((badHtmlErrorCode == -3) || (badHtmlErrorCode == -1))
            this$0.lastBadHtml = errorText;
    }
    
    Radio98303$15(Radio98303 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }
}
