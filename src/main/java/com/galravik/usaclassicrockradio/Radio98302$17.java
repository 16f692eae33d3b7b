/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * Shoutcast fields, after removing dialog 3 and clearing the info task and pending item.
 */
package com.galravik.usaclassicrockradio;

final class Radio98302$17 implements Runnable {
    final Radio98302 owner;
    final AudioItem item;

    Radio98302$17(Radio98302 radio98302, AudioItem audioitem) {
        owner = radio98302;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
