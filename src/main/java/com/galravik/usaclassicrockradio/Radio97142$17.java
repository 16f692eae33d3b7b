package com.galravik.usaclassicrockradio;

final class Radio97142$17 implements Runnable {
    final Radio97142 radio;
    final AudioItem item;

    Radio97142$17(Radio97142 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, whereas the metadata
        // callback clears it afterwards.
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // No metadata is available on this path, so artist, album, year and shoutcast are all
        // blanked.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
