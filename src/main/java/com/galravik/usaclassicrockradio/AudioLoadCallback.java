package com.galravik.usaclassicrockradio;

final class AudioLoadCallback implements StreamMetadataLoader.AudioLoadListener {
	private final Radio98298 activity;
	private final AudioItem item;
	AudioLoadCallback(final Radio98298 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onStreamMetadata(final StreamMetadata streamMetadata) {
		Radio98298.access$3100(this.activity, this.item, streamMetadata);
	}
	@Override
	public final void onLoadError(final String lastBadHtml, final int code) {
		// Only codes -3 and -1 record the returned HTML. All other codes are ignored.
		if (code == -3 || code == -1) {
			this.activity.lastBadHtml = lastBadHtml;
		}
	}
}
