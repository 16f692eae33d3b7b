/*
 * Forwards the track info from a StreamInfoTask2 lookup to the activity for one item, and stores
 * the error text on the activity only for codes -3 and -1.
 */
package com.galravik.usaclassicrockradio;

final class Radio97144$15 implements StreamInfoTask2.AudioFocusListener {

    final Radio97144 activity;

    final AudioItem item;

    Radio97144$15(Radio97144 audiostreamerhelper, AudioItem item) {
        super();
        activity = audiostreamerhelper;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
