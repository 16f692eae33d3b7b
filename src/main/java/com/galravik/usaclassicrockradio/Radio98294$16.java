/*
 * Fills the radio's track-info fields from the item and the fetched metadata, using empty strings
 * when none arrived, then clears the pending state and swaps dialog 3 for dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98294$16
        implements MetadataCallback {
    final Radio98294 radio;
    final AudioItem item;

    Radio98294$16(Radio98294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        this.radio.removeDialog(3);
        // Cleared so the radio sees no track-info request in progress before the dialog opens.
        this.radio.trackInfoTask = null;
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
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
