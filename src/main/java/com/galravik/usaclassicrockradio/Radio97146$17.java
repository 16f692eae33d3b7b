/*
 * Shows dialog 2 for one AudioItem using only its title and description, after closing dialog 3
 * and clearing the pending task and item.
 */
package com.galravik.usaclassicrockradio;

final class Radio97146$17 implements Runnable {
    final Radio97146 radio;
    final AudioItem item;

    Radio97146$17(Radio97146 radio97146, AudioItem audioItem) {
        this.radio = radio97146;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Unlike the metadata callback, artist, album and year are always blank here.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
