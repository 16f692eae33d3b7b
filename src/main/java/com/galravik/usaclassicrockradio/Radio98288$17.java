/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and the shoutcast field set to empty strings.
 */
package com.galravik.usaclassicrockradio;

final class Radio98288$17 implements Runnable {

	final Radio98288 outer;
    final AudioItem item;

    Radio98288$17(Radio98288 radio, AudioItem item)
    {
        outer = radio;
        this.item = item;
    }


    @Override
    public final void run() {
        // Leaves the outer fields the same as the null-metadata path of Radio98288$16.
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
