package com.galravik.usaclassicrockradio;

final class AudioLoadCallback implements StreamInfoTask2.AudioFocusListener {
	private final Radio98298 activity;
	private final AudioItem item;
	AudioLoadCallback(final Radio98298 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}
	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 record the reported stream URL. All other codes are ignored.
		if (code == -3 || code == -1) {
			this.activity.lastBadUrl = url;
		}
	}
}
