/*
 * Passes track info for one audio item to the radio screen that created it. For certain error
 * codes it keeps the error HTML in the screen's lastBadHtml. Each instance is tied to one screen
 * and one item.
 */
package com.galravik.usaclassicrockradio;

final class Radio97141$15
  implements StreamInfoTask2.AudioFocusListener
{
  final Radio97141 radio;
  final AudioItem item;

  Radio97141$15(Radio97141 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int focusChange)
  {
    // Only -3 and -1 record the stream URL; other values leave lastBadHtml unchanged.
    if ((focusChange == -3) || (focusChange == -1)) {
      radio.lastBadHtml = html;
    }
  }
}
