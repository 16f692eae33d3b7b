/*
 * Fills Radio98303's track-info fields once metadata arrives, taking the title and description
 * from the AudioItem. It resets the scroll position and clears the pending task and track, then
 * removes dialog 3 and shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98303$16 implements MetadataCallback {
    
    final Radio98303 radio;
    final AudioItem item;
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog never
        // shows stale values from an earlier track.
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
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
    
    Radio98303$16(Radio98303 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }
}
