package com.galravik.usaclassicrockradio;

final class Radio98290$16 implements MetadataCallback {
    final /* synthetic */ Radio98290 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio98290$16(Radio98290 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Fields are filled before showDialog(2), so the dialog opens with this track's values.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
