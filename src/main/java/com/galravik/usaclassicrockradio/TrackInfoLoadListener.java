/*
 * Passes track info for its item to radio.showTrackInfoDialog. On an error it stores the bad HTML
 * on radio, but only for statuses -3 and -1.
 */
package com.galravik.usaclassicrockradio;

final class TrackInfoLoadListener implements StreamInfoTask2.AudioFocusListener {
	final Radio97148 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio97148 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo a_TrackInfo) {
		radio.showTrackInfoDialog(item, a_TrackInfo);
	}

	@Override
	public final void onError(String a_BadHtml, int a_HTTPStatus) {
		// Only -3 and -1 keep the stream URL. Other statuses are ignored.
		if (a_HTTPStatus == -3 || a_HTTPStatus == -1)
			radio.lastBadHtml = a_BadHtml;
	}
}
