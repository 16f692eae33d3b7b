package com.galravik.usaclassicrockradio;

final class Radio97149$17 implements Runnable {
    final AudioItem item;
    final Radio97149 outer;

    Radio97149$17(final Radio97149 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a details callback with no details, except that the pending item is cleared
        // before the fields are filled.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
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
