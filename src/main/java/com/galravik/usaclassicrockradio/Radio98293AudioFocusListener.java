package com.galravik.usaclassicrockradio;

final class Radio98293AudioFocusListener implements StreamInfoTask2.AudioFocusListener
{
	final Radio98293 owner;
	final AudioItem item;
	Radio98293AudioFocusListener( Radio98293 owner2, AudioItem item2 )
	{
		owner = owner2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo )
	{
		owner.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError(String string, int i)
	{
		// Only codes -3 and -1 keep the reported stream URL. All other codes are ignored.
		if ( i == -3 || i == -1 )
			owner.lastBadHtml = string;
	}
}
