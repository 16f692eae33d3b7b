/*
 * Handles metadata for one item by closing dialog 3, clearing the pending task and filling the
 * outer track-info fields before opening dialog 2. Title and description always come from the
 * item, the shoutcast field is emptied and the scroll position goes back to 0.
 */
package com.galravik.usaclassicrockradio;

final class Radio97149$16 implements MetadataCallback {
    final AudioItem item;
    final Radio97149 outer;

    Radio97149$16(final Radio97149 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;

        // When the metadata is null, artist, album and year become empty strings instead of null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set after the scroll position is reset and before the pending item is cleared and dialog 2
        // is shown.
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
