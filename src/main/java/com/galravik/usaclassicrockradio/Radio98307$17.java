/*
 * Shows dialog 2 for an item with only its title and description, clearing artist, album, year and
 * shoutcast, after removing dialog 3 and dropping the pending info task.
 */
package com.galravik.usaclassicrockradio;

final class Radio98307$17 implements Runnable {
    final Radio98307 radio;
    final AudioItem item;

    Radio98307$17(Radio98307 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Called last so the dialog reads fields that are already set.
        radio.showDialog(2);
    }
}
