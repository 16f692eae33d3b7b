package com.galravik.usaclassicrockradio;

/**
 * Shows track info without metadata: only title and description come from item, and the other
 * fields are cleared before dialog 2 opens.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Radio98295 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio98295 radio, AudioItem item)
    {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void run()
    {
	radio.removeDialog(3);
	Radio98295.access$5200(radio);
	Radio98295.access$5400(radio);

	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;

	Radio98295.access$5000(radio);

	radio.showingTrackInfo = true;
	radio.showDialog(2);
    }
}
