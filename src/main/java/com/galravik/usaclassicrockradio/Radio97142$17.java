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
        Radio97142.access$5200(radio);
        // Here access$5400 runs before the fields are filled, whereas the metadata callback calls
        // it afterwards.
        Radio97142.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // No metadata is available on this path, so artist, album, year and shoutcast are all
        // blanked.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio97142.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
