/*
 * Fills Radio98301's track-info fields from the item and any metadata, then closes dialog 3 and
 * opens dialog 2 to show them.
 */
package com.galravik.usaclassicrockradio;

final class Radio98301$16 implements MetadataCallback
{

    final Radio98301 radio;
    final AudioItem item;

    Radio98301$16(Radio98301 radio98301, AudioItem audioitem)
    {
        radio = radio98301;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so no values from an earlier track remain in
        // the dialog.
        if(metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast text is always cleared here and the scroll reset, so dialog 2 opens at the
        // top.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingInfoItem = null;
        radio.showDialog(2);
    }
}
