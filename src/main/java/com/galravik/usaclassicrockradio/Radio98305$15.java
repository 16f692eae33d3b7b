package com.galravik.usaclassicrockradio;

final class Radio98305$15 implements StreamInfoTask2.AudioLoadListener
{
final Radio98305 radio;
final AudioItem item;

	Radio98305$15(Radio98305 radio, AudioItem item)
	{
	this.radio = radio;
	this.item = item;
	}

	@Override
	public final void onAudioLoaded(TrackInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}
	
	/**
	 * Only codes -3 and -1 keep the page HTML; other codes leave lastBadPageHtml unchanged.
	 */
	@Override
	public final void onAudioError(String html, int errorCode)
	{
	// Store the bad page HTML:
	   if ((errorCode == -3) || (errorCode == -1))
	      radio.lastBadPageHtml = html;
	}

}
