package com.galravik.usaclassicrockradio;

import com.galravik.usaclassicrockradio.StreamInfoTask2.AudioFocusListener;

/**
 * Passes track info fetch results for one item to Radio98291.
 */
final class Radio98291$15 implements AudioFocusListener
{
    final Radio98291 this$0;
    final AudioItem val$item;
    
    Radio98291$15(Radio98291 radio, AudioItem item)
    {
      super();
      this.this$0 = radio;
      this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this$0.showTrackInfo(this.val$item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int code)
    {
      // Only codes -3 and -1 keep the returned stream URL in lastBadHtml; other errors are ignored.
      if ((code == -3) || (code == -1)) {
        this$0.lastBadHtml = html;
      }
    }
}
