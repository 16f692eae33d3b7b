/*
 * Fallback that opens the track-info dialog with only the item's title and description, after
 * closing dialog 3 and clearing the pending task and item.
 */
package com.galravik.usaclassicrockradio;

final class Radio97144$17 implements Runnable {

    final Radio97144 activity;

    final AudioItem item;

    Radio97144$17(Radio97144 audiostreamerhelper, AudioItem item) {
        super();
        activity = audiostreamerhelper;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked, as in the null-metadata case of
        // Radio97144$16.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
