/*
 * Fills the owner's track-info fields from the item and the fetched metadata, then swaps dialog 3
 * for dialog 2. The info task and pending item are cleared before the dialog is shown.
 */
package com.galravik.usaclassicrockradio;

final class Radio98302$16 implements MetadataCallback {
    final Radio98302 owner;
    final AudioItem item;

    Radio98302$16(Radio98302 radio98302, AudioItem audioitem) {
        owner = radio98302;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, while title and
        // description still come from the item.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
