package com.galravik.usaclassicrockradio;

/**
 * Fills the radio's track-info fields for item and swaps dialog 3 for dialog 2. Title and
 * description always come from item; artist, album and year come from the metadata, or are blanked
 * when it is null.
 */
final class Radio98297$16 implements MetadataCallback {

    @Override
    public final void onMetadata(final TrackMetadata track) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null track blanks these fields instead of leaving values from an earlier item in
        // place.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whatever metadata arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }

    Radio98297$16(final Radio98297 owner, final AudioItem audioItem) {
        radio = owner;
        item = audioItem;
    }

    final Radio98297 radio;
    final AudioItem item;
}
