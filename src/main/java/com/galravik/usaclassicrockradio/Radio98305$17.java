package com.galravik.usaclassicrockradio;

final class Radio98305$17 implements Runnable
{
final Radio98305 radio;
final AudioItem item;

	Radio98305$17(Radio98305 radio, AudioItem item)
	{
	this.radio = radio;
	this.item = item;
	}

	@Override
	public final void run()
 {
            // Close the progress dialog:
 radio.removeDialog(3);
 radio.trackInfoTask = null;
 radio.pendingTrackItem = null;
 // Fallback without metadata: only title and description come from the item; the other fields are
 // blanked.
 radio.trackInfoTitle = item.title;
 radio.trackInfoArtist = "";
 radio.trackInfoAlbum = "";
 radio.trackInfoYear = "";
 radio.trackInfoShoutcast = "";
 radio.trackInfoDescription = item.description;

            radio.trackInfoScrollY = 0;

            radio.showingTrackInfo = true;

            // Shown after the scroll reset so the dialog shows the cleared fields.
            radio.showDialog(2);

	}

}
