package com.galravik.usaclassicrockradio;

final class Radio98304$15 implements StreamInfoTask2.AudioFocusListener {
  final Radio98304 radio;
  final AudioItem item;

  Radio98304$15(Radio98304 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  /**
   * Only error codes -3 and -1 store the failing stream URL on radio. Any other code leaves
   * lastBadHtml unchanged.
   */
  @Override
  public final void onError(String lastBadHtml, int errorCode) {
    if ((errorCode == -3)
        || (errorCode == -1)) {
      radio.lastBadHtml = lastBadHtml;
    }
  }
}
