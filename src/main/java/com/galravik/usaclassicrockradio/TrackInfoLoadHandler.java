package com.galravik.usaclassicrockradio;

import com.galravik.usaclassicrockradio.StreamInfoTask2.AudioFocusListener;

/**
 * Receives the track info loaded for an audio item.
 *
 */
final class TrackInfoLoadHandler implements AudioFocusListener
{
    final AudioItem item;
    final Radio98292 outer;

    TrackInfoLoadHandler(Radio98292 radio98292, AudioItem item) {
        this.outer = radio98292;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // The loaded track info goes straight to the activity together with the item it was
        // requested for.
        outer.fetchTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String html, int loaderStatus) {
        // Only these two loader statuses store the stream URL; any other status leaves lastBadHtml
        // unchanged.
        if (loaderStatus == -3
                || loaderStatus == -1) {
            outer.lastBadHtml = html;
        }
    }
}
