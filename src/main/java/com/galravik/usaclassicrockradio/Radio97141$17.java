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
    Radio97141.access$5200(radio);
    Radio97141.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio97141.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
