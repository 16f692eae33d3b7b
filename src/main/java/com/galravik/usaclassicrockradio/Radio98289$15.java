package com.galravik.usaclassicrockradio;

/**
 * Forwards track info to the activity and records the stream URL only for some error codes.
 */
final class Radio98289$15 implements StreamInfoTask2.AudioFocusListener
 {
	final Radio98289 radio;
	final AudioItem item;
	
	Radio98289$15(Radio98289 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int audioStatus) {
		// Only codes -3 and -1 store the stream URL. Other codes ignore it.
		if (audioStatus == -3
				|| audioStatus == -1) {
			radio.lastBadHtml = html;
		}
	}
}
