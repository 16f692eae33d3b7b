/*
 * Handles a metadata result for a track info request: closes dialog 3, clears the pending task and
 * item, copies the item's title and description and the metadata's artist, album and year into the
 * radio, then opens dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98291$16 implements MetadataCallback
{
  final Radio98291 radio;
  final AudioItem item;
  
  Radio98291$16(Radio98291 radio, AudioItem item)
  {
    super();
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 2 is shown last, after every track field is filled and the scroll position reset.
    radio.removeDialog(3);
    radio.pendingInfoTask = null;
    radio.trackTitle = item.title;
    if (metadata != null)
    {
      radio.trackArtist = metadata.artist;
      radio.trackAlbum = metadata.album;
      radio.trackYear = metadata.year;
    }
    else
    {
      // Null metadata blanks these fields so values from an earlier track are not shown.
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.scrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingItem = null;
    radio.showDialog(2);
  }
  
}
