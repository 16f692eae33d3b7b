/*
 * Shows the track-info dialog for one item without any metadata. It dismisses dialog 3, clears the
 * pending lookup, takes title and description from the item, blanks artist, album, year and
 * shoutcast, and opens dialog 2 scrolled to the top.
 */
package com.galravik.usaclassicrockradio;

final class Radio98299$17 implements Runnable {
    final Radio98299 activity;
    final AudioItem item;

    Radio98299$17(Radio98299 radio98299, AudioItem audioItem) {
        this.activity = radio98299;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
