package com.galravik.usaclassicrockradio;

/**
 * Passes loaded metadata for item on to radio. On error, the body text is kept only for statuses
 * -3 and -1.
 */
final class TrackLoadListener implements StreamInfoTask.AudioLoadListener
{
    final Radio98295 radio;
    final AudioItem item;

    TrackLoadListener(Radio98295 radio_, AudioItem item_)
    {
	radio = radio_;
	item = item_;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
	Radio98295.access$3100(radio, item, metadata);
    }

    @Override
    public final void onError(String bodyText, int status)
    {
	if (status == -3 || status == -1)
	    radio.lastBadHtml = bodyText;
    }
}
