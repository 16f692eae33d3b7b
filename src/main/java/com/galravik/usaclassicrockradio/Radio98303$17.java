/*
 * Shows track info for an AudioItem without fetching metadata. It fills the title and description,
 * blanks artist, album, year and shoutcast text, resets the scroll position, then removes dialog 3
 * and shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98303$17 implements Runnable {
    
    final Radio98303 radio;
    final AudioItem item;
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
    
    Radio98303$17(Radio98303 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
}
