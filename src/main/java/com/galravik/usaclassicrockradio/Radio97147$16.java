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
    public final void onTrackMetadata(final TrackMetadata result) {
        // Closes dialog 3 and wipes earlier track fields before filling in new ones, so nothing
        // from the previous track remains.
        this.activity.removeDialog(3);
        Radio97147.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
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
        // Always cleared, because this path has no stream metadata.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio97147.updateNowPlaying(this.activity);
        this.activity.showingTrackInfo = true;
        Radio97147.refreshTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
