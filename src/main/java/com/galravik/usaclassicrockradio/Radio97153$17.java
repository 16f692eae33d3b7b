/*
 * Shows track info for the AudioItem without metadata: it closes dialog 3, clears the pending task
 * and item, takes the title and description from the item, blanks the other fields, resets scroll
 * to 0, then shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio97153$17 implements Runnable {
   final Radio97153 owner;
   final AudioItem track;

   Radio97153$17(Radio97153 radio, AudioItem item) {
      this.owner = radio;
      this.track = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.pendingTask = null;
      this.owner.pendingItem = null;
      Radio97153 radio = this.owner;
      radio.trackInfoTitle = this.track.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.track.description;
      radio.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
