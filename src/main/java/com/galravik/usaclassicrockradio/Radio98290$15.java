package com.galravik.usaclassicrockradio;

final class Radio98290$15 implements StreamInfoTask2.AudioFocusListener {
    final /* synthetic */ Radio98290 radio;
    final /* synthetic */ AudioItem item;

    Radio98290$15(Radio98290 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        // Passes the item along with the metadata so the display matches the item that was
        // requested.
        this.radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int httpErrorCode) {
        // Only codes -3 and -1 keep the reported URL in lastBadHtml. All other codes are ignored.
        switch (httpErrorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
        }
    }
}
