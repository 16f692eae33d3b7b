package com.galravik.usaclassicrockradio;

final class Radio98301$17 implements Runnable
{

    final Radio98301 this$0;
    final AudioItem item;

    Radio98301$17(Radio98301 radio98301, AudioItem audioitem)
    {
        this$0 = radio98301;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This path has no metadata. The title and description come from the item, and the other
        // fields are blanked.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.scrollY = 0;
        // The flag is set before showDialog(2), as in the metadata callback.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
