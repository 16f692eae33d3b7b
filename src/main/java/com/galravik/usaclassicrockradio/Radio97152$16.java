/*
 * Fills the Radio97152 track-info fields for one AudioItem from the metadata it receives, then
 * removes dialog 3 and shows dialog 2.
 */
package com.galravik.usaclassicrockradio;

final class Radio97152$16 implements MetadataCallback {
    final Radio97152 radio;
    final AudioItem item;

    Radio97152$16(Radio97152 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackMetadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // When the metadata is null, the dialog still opens, with artist, album and year set to
        // empty strings so no values from an earlier track remain.
        if (paramTrackMetadata != null)
        {
            radio.trackInfoArtist = paramTrackMetadata.artist;
            radio.trackInfoAlbum = paramTrackMetadata.album;
            radio.trackInfoYear = paramTrackMetadata.year;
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
        radio.trackInfoItem = null;
        // Every field, including showingTrackInfo, is set before showDialog(2) is called.
        radio.showDialog(2);
    }
}
