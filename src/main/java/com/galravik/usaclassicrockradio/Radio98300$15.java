package com.galravik.usaclassicrockradio;

final class Radio98300$15 implements StreamInfoTask2.AudioFocusListener {

	Radio98300$15(final Radio98300 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	private final Radio98300 radio;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int phase) {
		// Only phases -3 and -1 keep the stream URL in lastBadHtml; errors from other phases are
		// dropped.
		if ((phase == -3) || (phase == -1))
			radio.lastBadHtml = html;
	}

}
