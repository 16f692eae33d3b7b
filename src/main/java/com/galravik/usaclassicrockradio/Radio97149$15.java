/*
 * Connects one AudioItem's track-info lookup to the owning Radio97149. Received track info is
 * shown for that item, and some error statuses store the failing URL in outer.lastBadHtml.
 */
package com.galravik.usaclassicrockradio;

final class Radio97149$15 implements StreamInfoTask2.AudioFocusListener {
    final AudioItem item;
    final Radio97149 outer;

    Radio97149$15(final Radio97149 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String trackInfoUrl, final int status) {
        // Only statuses -3 and -1 record the URL. Other errors leave lastBadHtml unchanged.
        if ((status == -3) || (status == -1)) {
            outer.lastBadHtml = trackInfoUrl;
        }
    }
}
