package com.galravik.usaclassicrockradio;

final class Radio97147$15 implements StreamInfoTask2.AudioFocusListener
{
    final Radio97147 activity;
    final AudioItem item;
    
    Radio97147$15(final Radio97147 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo shoutCast) {
        this.activity.showTrackInfo(this.item, shoutCast);
    }
    
    /**
     * Only error codes -3 and -1 keep the returned stream URL; all other codes drop it.
     */
    @Override
    public final void onError(final String html, final int error) {
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
