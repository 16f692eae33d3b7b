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
  
  /**
   * Null metadata gives empty strings rather than nulls, so the info fields are never null.
   */
  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    radio.removeDialog(3);
    Radio97141.access$5200(radio);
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
    // Cleared on every call so a value from an earlier track is not shown.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio97141.access$5000(radio);
    // Set before showDialog(2) so the dialog sees track info as showing.
    radio.showingTrackInfo = true;
    Radio97141.access$5400(radio);
    radio.showDialog(2);
  }
}
