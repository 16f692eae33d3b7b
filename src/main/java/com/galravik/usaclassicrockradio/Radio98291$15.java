package com.galravik.usaclassicrockradio;

import com.galravik.usaclassicrockradio.StreamInfoTask2.AudioFocusListener;

/**
 * Passes track info fetch results for one item to Radio98291.
 */
final class Radio98291$15 implements AudioFocusListener
{
    final Radio98291 radio;
    final AudioItem item;
    
    Radio98291$15(Radio98291 radio, AudioItem item)
    {
      super();
      this.radio = radio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      radio.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int code)
    {
      // Only codes -3 and -1 keep the returned stream URL in lastBadHtml; other errors are ignored.
      if ((code == -3) || (code == -1)) {
        radio.lastBadHtml = html;
      }
    }
}
