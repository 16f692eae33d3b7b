/*
 * Passes StreamInfoTask2 callbacks to a Radio97151 screen for one captured AudioItem: track info
 * goes to showTrackInfo with that item, and error text is stored in lastBadHtml or discarded
 * depending on the focus value.
 */
package com.galravik.usaclassicrockradio;

final class Radio97151$15
  implements StreamInfoTask2.AudioFocusListener
{
  final Radio97151 radio;
  final AudioItem item;

  Radio97151$15(Radio97151 paramRadio97151, AudioItem paramAudioItem)
  {
    this.radio = paramRadio97151;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this.radio.showTrackInfo(this.item, trackinfo);
  }
  
  @Override
  public final void onError(String badHtml, int iFocus)
  {
    switch (iFocus)
    {
      // Only focus values -3 and -1 record the stream URL; every other value drops it.
      case -3:
      case -1:
        radio.lastBadHtml = badHtml;
        break;
      default:
        break;
    }
  }
}
