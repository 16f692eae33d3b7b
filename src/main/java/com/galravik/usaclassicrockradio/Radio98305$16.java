/*
 * Receives the metadata fetched for one audio item and shows it in dialog 2 of the owning
 * Radio98305. It first removes dialog 3 and clears the pending task and item. It then fills the
 * title, artist, album, year and description and resets the scroll. A null result leaves artist,
 * album and year empty but still opens the dialog.
 */
package com.galravik.usaclassicrockradio;

final class Radio98305$16 implements MetadataCallback
{
final Radio98305 radio;
final AudioItem item;

	Radio98305$16(Radio98305 radio, AudioItem item)
	{
	this.radio = radio;
	this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
 {
 radio.removeDialog(3);
 radio.trackInfoTask = null;
 radio.trackInfoTitle = item.title;

            if (metadata != null)
            {
               radio.trackInfoArtist = metadata.artist;
               radio.trackInfoAlbum = metadata.album;
               radio.trackInfoYear = metadata.year;
            }
            else // Metadata task returned null:
            {
               radio.trackInfoArtist = "";
               radio.trackInfoAlbum = "";
               radio.trackInfoYear = "";
            }

         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.description;

         // Fields are filled and the scroll reset before showDialog(2), so the dialog opens with
         // the new values.
         radio.trackInfoScrollY = 0;

         radio.showingTrackInfo = true;
         radio.pendingTrackItem = null;
         radio.showDialog(2);
 }
}
