/*
 * Shows track info for one item without metadata. It removes dialog 3, clears the pending item and
 * task, fills the title and description from the item with the rest blank, and shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio97141$17
  implements Runnable
{
  final Radio97141 radio;
  final AudioItem item;

  Radio97141$17(Radio97141 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.pendingTrackItem = null;
    radio.pendingTrackTask = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
