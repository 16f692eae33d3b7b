/*
 * Fills the radio's track-info fields for the captured item from the metadata, then replaces
 * dialog 3 with dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio97142$16 implements MetadataCallback {
    final Radio97142 radio;
    final AudioItem item;

    Radio97142$16(Radio97142 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        // The task reference is dropped once its result has arrived.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null metadata gives empty artist, album and year, so values from an earlier item never
        // carry over.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
