/*
 * Fills the outer Radio98288's trackInfo fields from the metadata for one AudioItem, then removes
 * dialog 3 and shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98288$16 implements MetadataCallback {

	final Radio98288 outer;
	   final AudioItem item;

       Radio98288$16(Radio98288 radio, AudioItem item)
       {
           outer = radio;
           this.item = item;
       }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null metadata result still shows dialog 2, with artist, album and year set to empty
        // strings instead of left over from an earlier item.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // infoTask and pendingItem are both cleared before showDialog(2) runs.
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
