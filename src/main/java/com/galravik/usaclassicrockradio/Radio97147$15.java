package com.galravik.usaclassicrockradio;

final class Radio97147$15 implements StreamMetadataFetcher.AudioLoadListener
{
    final Radio97147 activity;
    final AudioItem item;
    
    Radio97147$15(final Radio97147 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final StreamMetadata shoutCast) {
        Radio97147.showTrackInfo(this.activity, this.item, shoutCast);
    }
    
    /**
     * Only error codes -3 and -1 keep the returned HTML; all other codes drop it.
     */
    @Override
    public final void onLoadFailed(final String html, final int error) {
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
