/*
 * Shows the radio's track info from the item alone: artist, album, year and stream fields are
 * emptied, then dialog 3 is replaced by dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98294$17 implements Runnable {

    final Radio98294 radio;
    final AudioItem item;

    Radio98294$17(Radio98294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // With no metadata, these are blanked so nothing from an earlier track stays visible.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
