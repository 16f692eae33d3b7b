/*
 * Shows dialog 2 for the captured AudioItem with only its title and description, blanking artist,
 * album, year and shoutcast fields, the same state the metadata callback reaches when it receives
 * null metadata.
 */
package com.galravik.usaclassicrockradio;

final class Radio98296$17 implements Runnable {
    final Radio98296 outer;
    final AudioItem item;

    Radio98296$17(Radio98296 radio98296, AudioItem audioitem) {
        outer = radio98296;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
