package com.galravik.usaclassicrockradio;

final class Radio97153$15 implements StreamInfoTask2.AudioFocusListener {
   final Radio97153 owner;
   final AudioItem track;

   Radio97153$15(Radio97153 radio, AudioItem item) {
      this.owner = radio;
      this.track = item;
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 keep the stream URL in lastBadHtml; other codes are ignored.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.showTrackInfo(this.track, info);
   }
}
