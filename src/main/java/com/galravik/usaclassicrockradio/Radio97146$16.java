package com.galravik.usaclassicrockradio;

final class Radio97146$16 implements MetadataCallback {
    final Radio97146 this$0;
    final AudioItem val$audioItem;

    Radio97146$16(Radio97146 radio97146, AudioItem audioItem) {
        this.this$0 = radio97146;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown, and every field is set and bound before
        // showDialog(2).
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Null metadata gives empty strings, so the artist, album and year fields never stay null.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
