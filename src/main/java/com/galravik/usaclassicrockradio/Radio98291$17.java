package com.galravik.usaclassicrockradio;

final class Radio98291$17 implements Runnable
{
  final Radio98291 this$0;
  final AudioItem val$item;
  
  Radio98291$17(Radio98291 radio, AudioItem item)
  {
    super();
    this.this$0 = radio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.pendingInfoTask = null;
    this$0.pendingItem = null;
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.scrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
