/*
 * Runnable that opens the track-info dialog for an item using only its title and description, with
 * the artist, album, year and shoutcast fields blanked.
 */
package com.galravik.usaclassicrockradio;

final class Radio97147$17 implements Runnable
{
    final Radio97147 activity;
    final AudioItem item;
    
    Radio97147$17(final Radio97147 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Title and description only. The pending lookup is ended before the new title and
        // description are set.
        this.activity.removeDialog(3);
        this.activity.fetchTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll is reset so the dialog opens at the top, and showingTrackInfo is set before
        // dialog 2 is shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
