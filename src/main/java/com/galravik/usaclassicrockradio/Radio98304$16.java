/*
 * Fills radio's track-info fields once metadata arrives, taking title and description from item
 * and artist, album and year from the metadata, then removes dialog 3 and shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio98304$16 implements MetadataCallback {
  final Radio98304 radio;
  final AudioItem item;

  Radio98304$16(Radio98304 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackMetadata != null) {
      radio.trackInfoArtist = trackMetadata.artist;
      radio.trackInfoAlbum = trackMetadata.album;
      radio.trackInfoYear = trackMetadata.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.trackInfoItem = null;
    radio.showDialog(2);
  }
}
