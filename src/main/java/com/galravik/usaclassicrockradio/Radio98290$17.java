/*
 * Shows the track-info dialog for one item without metadata: clears the pending lookup, takes
 * title and description from the item, blanks artist, album, year and Shoutcast text, and resets
 * scrolling before opening dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98290$17 implements Runnable {
    final /* synthetic */ Radio98290 radio;
    final /* synthetic */ AudioItem item;

    Radio98290$17(Radio98290 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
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
