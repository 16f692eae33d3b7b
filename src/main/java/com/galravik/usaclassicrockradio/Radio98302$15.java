package com.galravik.usaclassicrockradio;

final class Radio98302$15 implements StreamInfoTask2.AudioFocusListener {
    final Radio98302 owner;
    final AudioItem item;

    Radio98302$15(Radio98302 radio98302, AudioItem audioitem) {
        owner = radio98302;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the stream URL in lastBadHtml. All other codes are ignored.
        switch (i) {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }
}
