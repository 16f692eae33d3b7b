/*
 * Shows track info without metadata: closes dialog 3, clears the pending task and item, fills only
 * title and description, blanks the other fields and opens dialog 2 scrolled to the top.
 */
package com.galravik.usaclassicrockradio;

final class Radio98291$17 implements Runnable
{
  final Radio98291 radio;
  final AudioItem item;
  
  Radio98291$17(Radio98291 radio, AudioItem item)
  {
    super();
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.pendingInfoTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.scrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
