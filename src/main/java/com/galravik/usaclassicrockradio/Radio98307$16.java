/*
 * Callback that fills the radio's track-info fields from the item and the returned metadata, then
 * swaps dialog 3 for dialog 2; a null result leaves artist, album and year empty.
 */
package com.galravik.usaclassicrockradio;

final class Radio98307$16 implements MetadataCallback {
    final Radio98307 radio;
    final AudioItem item;

    Radio98307$16(Radio98307 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 and the pending request are cleared before dialog 2 is shown.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // Empty strings rather than nulls are used when no metadata comes back, so dialog 2 always
        // has text to show.
        if(metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never has shoutcast text, so the field from any earlier track is cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets the dialog to the top for the new track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
