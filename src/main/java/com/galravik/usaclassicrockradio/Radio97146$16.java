/*
 * Metadata callback for one AudioItem: closes dialog 3, clears the pending task and item, fills
 * the radio's track-info fields from the item and the metadata, then shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio97146$16 implements MetadataCallback {
    final Radio97146 radio;
    final AudioItem item;

    Radio97146$16(Radio97146 radio97146, AudioItem audioItem) {
        this.radio = radio97146;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll position is reset so the dialog opens at the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
