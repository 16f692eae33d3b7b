package com.galravik.usaclassicrockradio;

final class Radio98294$16
        implements TrackInfoCallback {
    final Radio98294 radio;
    final AudioItem item;

    Radio98294$16(Radio98294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * A null trackInfo blanks artist, album and year instead of leaving the previous track's
     * values. Title and description always come from the item. Dialog 3 is removed before dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio98294.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio98294.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio98294.prepareTrackInfo(this.radio);
        this.radio.showDialog(2);
    }
}
