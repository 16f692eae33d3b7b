package com.galravik.usaclassicrockradio;

final class Radio97143$15 implements StreamInfoTask2.AudioFocusListener {
	final Radio97143 radio;

	final AudioItem item;

	Radio97143$15(Radio97143 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo streams) {
		radio.showTrackInfo(item, streams);
	}

	@Override
	public final void onError(String html, int status) {
		
		// Only statuses -3 and -1 keep the stream URL in lastBadHtml. Any other status leaves
		// it unchanged.
		if (status == -3 || 
				status == -1)
			radio.lastBadHtml = html;
	}
}
