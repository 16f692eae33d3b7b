package com.galravik.usaclassicrockradio;

/** Implementation of {@link StreamInfoTask2.AudioLoadListener} */
final class TrackInfoLoadListener implements StreamInfoTask2.AudioLoadListener {
	final Radio97150 radio;
	final AudioItem item;
	TrackInfoLoadListener(Radio97150 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onLoadError(String html, int errorType) {
    	// Only these two error types keep the returned HTML. Other errors are ignored.
    	if (errorType == -3 || errorType == -1) {
    		radio.lastBadHtml = html;
    	}
    }
}
