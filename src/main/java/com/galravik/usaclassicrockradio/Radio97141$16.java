/*
 * Fills the radio screen's track-info fields when metadata for one item arrives, then replaces
 * dialog 3 with dialog 2. The title and description always come from the item. Artist, album and
 * year come from the metadata, or are blank when it is null.
 */
package com.galravik.usaclassicrockradio;

final class Radio97141$16
  implements MetadataCallback
{
  final Radio97141 radio;
  final AudioItem item;

  Radio97141$16(Radio97141 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    radio.removeDialog(3);
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    if (metadata != null)
    {
      radio.trackInfoArtist = metadata.artist;
      radio.trackInfoAlbum = metadata.album;
      radio.trackInfoYear = metadata.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingTrackTask = null;
    radio.showDialog(2);
  }
}
