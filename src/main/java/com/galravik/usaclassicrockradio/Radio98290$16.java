/*
 * Handles a metadata lookup result for one audio item: clears the pending lookup, fills the
 * radio's track-info fields from the metadata, or with empty strings when it is null, and opens
 * the track-info dialog.
 */
package com.galravik.usaclassicrockradio;

final class Radio98290$16 implements MetadataCallback {
    final /* synthetic */ Radio98290 radio;
    final /* synthetic */ AudioItem item;

    Radio98290$16(Radio98290 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Fields are filled before showDialog(2), so the dialog opens with this track's values.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is blank on this path whatever the metadata holds.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll resets to the top for each newly shown track.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
