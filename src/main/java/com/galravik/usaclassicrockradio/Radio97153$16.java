package com.galravik.usaclassicrockradio;

final class Radio97153$16 implements MetadataCallback {
   final Radio97153 owner;
   final AudioItem track;

   Radio97153$16(Radio97153 radio, AudioItem item) {
      this.owner = radio;
      this.track = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.owner.removeDialog(3);
      Radio97153.access$5200(this.owner);
      Radio97153 radio = this.owner;
      radio.trackInfoTitle = this.track.title;
      if(metadata != null) {
         radio = this.owner;
         radio.trackInfoArtist = metadata.artist;
         radio.trackInfoAlbum = metadata.album;
         radio.trackInfoYear = metadata.year;
      } else {
         // Without metadata, artist, album and year are cleared, so values from a previous track
         // are not shown.
         radio = this.owner;
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio = this.owner;
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.track.description;
      Radio97153.access$5000(radio);
      // Set before showDialog(2) is called.
      this.owner.showingTrackInfo = true;
      Radio97153.access$5400(this.owner);
      this.owner.showDialog(2);
   }
}
