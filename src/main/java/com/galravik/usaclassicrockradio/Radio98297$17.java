package com.galravik.usaclassicrockradio;

/**
 * Shows the item's own title and description with blank metadata. This matches the null-metadata
 * path in Radio98297$16, except that the pending item is cleared before the fields are set.
 */
final class Radio98297$17 implements Runnable {

    Radio98297$17(final Radio98297 owner, final AudioItem audioItem) {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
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

    final Radio98297 radio;
    final AudioItem item;
}
