/*
 * Handles the metadata result of a track-info lookup for one item. It dismisses dialog 3, clears
 * the pending lookup, and fills the activity's track-info fields from the item and the metadata,
 * using empty strings when the metadata is null. It then opens dialog 2 with the scroll position
 * reset to the top.
 */
package com.galravik.usaclassicrockradio;

final class Radio98299$16 implements MetadataCallback {
    final AudioItem item;
    final Radio98299 activity;

    Radio98299$16(Radio98299 radio98299, AudioItem audioItem) {
        this.activity = radio98299;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
