package com.galravik.usaclassicrockradio;

final class Radio97149$16 implements TrackDetailsListener {
    final AudioItem item;
    final Radio97149 outer;

    Radio97149$16(final Radio97149 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.infoTitle = item.title;

        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateNowPlayingUi();
        // Set after the now-playing UI update and before the saved state is restored and dialog 2
        // is shown.
        outer.infoLoaded = true;
        outer.restoreTrackInfoState();
        outer.showDialog(2);
    }
}
