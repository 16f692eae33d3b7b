/*
 * Metadata callback that closes dialog 3, fills the activity's track-info fields from the item and
 * the returned metadata, and then opens dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio97144$16 implements MetadataCallback {

    final Radio97144 activity;

    final AudioItem item;

    Radio97144$16(Radio97144 audiostreamerhelper, AudioItem item) {
        super();
        activity = audiostreamerhelper;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so that values
        // from an earlier track do not remain.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll resets so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
