/*
 * Callback that receives metadata for an item and opens the track-info dialog, using the result's
 * artist, album and year, or blanks when the result is null.
 */
package com.galravik.usaclassicrockradio;

final class Radio97147$16 implements MetadataCallback
{
    final Radio97147 activity;
    final AudioItem item;
    
    Radio97147$16(final Radio97147 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata result) {
        // Closes dialog 3 and ends the pending lookup before filling in the new track fields.
        this.activity.removeDialog(3);
        this.activity.fetchTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result clears the fields, so the dialog never shows the previous track's artist,
        // album or year.
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast text is cleared and the scroll reset to the top, so the dialog opens fresh
        // for this item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
