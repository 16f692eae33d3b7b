/*
 * Binds a stream-info callback to one Radio98301 and one AudioItem: track info goes to
 * showTrackInfo for that item, and only errors with code -3 or -1 keep their text.
 */
package com.galravik.usaclassicrockradio;

final class Radio98301$15 implements StreamInfoTask2.AudioFocusListener
{
    final Radio98301 radio;
    final AudioItem item;
    
    Radio98301$15(Radio98301 radio98301, AudioItem audioitem)
    {
        radio = radio98301;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String text, int code)
    {
        if(-3 == code || -1 == code)
             radio.lastHtml = text;
    }
}
