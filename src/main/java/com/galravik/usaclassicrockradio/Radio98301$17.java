/*
 * Gives the same result as the metadata callback with null metadata: dialog 3 is removed, the
 * title and description come from the item, every other track-info field is blank, and dialog 2
 * opens.
 */
package com.galravik.usaclassicrockradio;

final class Radio98301$17 implements Runnable
{

    final Radio98301 radio;
    final AudioItem item;

    Radio98301$17(Radio98301 radio98301, AudioItem audioitem)
    {
        radio = radio98301;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Both are cleared so no request is left marked pending.
        radio.infoTask = null;
        radio.pendingInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
