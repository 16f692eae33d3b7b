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
        // Same result as a details callback with no details, except that restoreTrackInfoState
        // runs before the fields are filled.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.restoreTrackInfoState();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateNowPlayingUi();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
