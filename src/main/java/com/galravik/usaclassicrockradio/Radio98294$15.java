package com.galravik.usaclassicrockradio;

final class Radio98294$15
        implements StreamInfoTask.AudioLoadListener {
    final Radio98294 radio;
    final AudioItem item;

    Radio98294$15(Radio98294 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Radio98294.showTrackInfo(this.radio, this.item, metadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML on the radio. Any other code is
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.radio.lastBadHtml = html;
        }
    }
}
