/*
 * Shows item's title and description in dialog 2 with every other track-info field blank, after
 * removing dialog 3 and clearing trackInfoTask and trackInfoItem.
 */
package com.galravik.usaclassicrockradio;

final class Radio98304$17 implements Runnable {
  final Radio98304 radio;
  final AudioItem item;

  Radio98304$17(Radio98304 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    // The flag is set before showDialog so the dialog opens as showing.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
