/*
 * Passes stream-info results for one AudioItem to the owning Radio97152, showing track info on
 * success and keeping the error text for some error codes.
 */
package com.galravik.usaclassicrockradio;

final class Radio97152$15 implements StreamInfoTask2.AudioFocusListener {
    final Radio97152 radio;
    final AudioItem item;

    Radio97152$15(Radio97152 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        radio.showTrackInfo(item, paramTrackInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 store paramString in lastBadHtml; any other error code is ignored.
        if ((paramInt == -3) || (paramInt == -1))
            radio.lastBadHtml = paramString;
    }
}
