package com.galravik.usaclassicrockradio;

final class Radio98305$15 implements StreamInfoTask2.AudioFocusListener
{
final Radio98305 radio;
final AudioItem item;

	Radio98305$15(Radio98305 radio, AudioItem item)
	{
	this.radio = radio;
	this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}
	
	/**
	 * Only codes -3 and -1 keep the stream URL; other codes leave lastBadPageHtml unchanged.
	 */
	@Override
	public final void onError(String html, int errorCode)
	{
	// Store the bad stream URL:
	   if ((errorCode == -3) || (errorCode == -1))
	      radio.lastBadPageHtml = html;
	}

}
