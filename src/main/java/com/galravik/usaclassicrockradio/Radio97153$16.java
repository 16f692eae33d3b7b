/*
 * Fills the owner's track info fields from a metadata result and opens dialog 2, after closing
 * dialog 3 and clearing the pending task and item.
 */
package com.galravik.usaclassicrockradio;

final class Radio97153$16 implements MetadataCallback {
   final Radio97153 owner;
   final AudioItem track;

   Radio97153$16(Radio97153 radio, AudioItem item) {
      this.owner = radio;
      this.track = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.owner.removeDialog(3);
      this.owner.pendingTask = null;
      Radio97153 radio = this.owner;
      radio.trackInfoTitle = this.track.title;
      // Artist, album and year come from the metadata, or are blanked when it is null; the title
      // and description always come from the AudioItem.
      if(metadata != null) {
         radio = this.owner;
         radio.trackInfoArtist = metadata.artist;
         radio.trackInfoAlbum = metadata.album;
         radio.trackInfoYear = metadata.year;
      } else {
         radio = this.owner;
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio = this.owner;
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.track.description;
      radio.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingItem = null;
      this.owner.showDialog(2);
   }
}
