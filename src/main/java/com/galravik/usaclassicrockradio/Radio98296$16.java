/*
 * Handles a metadata reply by filling Radio98296's track-info fields from the captured AudioItem
 * and the TrackMetadata, then removing dialog 3 and showing dialog 2 scrolled to the top.
 */
package com.galravik.usaclassicrockradio;

final class Radio98296$16 implements MetadataCallback {
    final Radio98296 outer;
    final AudioItem item;

    Radio98296$16(Radio98296 radio98296, AudioItem audioitem) {
        outer = radio98296;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so the dialog never shows values left over
        // from an earlier item.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
