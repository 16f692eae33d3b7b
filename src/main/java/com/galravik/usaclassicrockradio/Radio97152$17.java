/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.galravik.usaclassicrockradio;

final class Radio97152$17 implements Runnable {
    final Radio97152 radio;
    final AudioItem item;

    Radio97152$17(Radio97152 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // These fields get the same values as the null-metadata case in Radio97152$16, so both
        // paths leave the same state.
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
