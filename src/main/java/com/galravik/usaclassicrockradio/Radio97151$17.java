package com.galravik.usaclassicrockradio;

final class Radio97151$17 implements Runnable
{

	Radio97151$17(Radio97151 radio97151, AudioItem audioitem)
	{
		this.radio = radio97151;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);

		// Here the pending task and item are cleared first, before the fields below are set and
		// before showingTrackInfo becomes true.
		this.radio.pendingTrackInfoTask = null;
		this.radio.pendingAudioItem = null;
		// Only the item's own title and description are shown; all other track fields are blank.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	final Radio97151 radio;
	final AudioItem item;
}
