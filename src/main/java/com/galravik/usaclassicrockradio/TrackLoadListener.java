package com.galravik.usaclassicrockradio;

/**
 * Passes the track info loaded for item on to radio. On error, the stream URL is kept only for
 * statuses -3 and -1.
 */
final class TrackLoadListener implements StreamInfoTask2.AudioFocusListener
{
    final Radio98295 radio;
    final AudioItem item;

    TrackLoadListener(Radio98295 radio_, AudioItem item_)
    {
	radio = radio_;
	item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
	radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String bodyText, int status)
    {
	if (status == -3 || status == -1)
	    radio.lastBadHtml = bodyText;
    }
}
