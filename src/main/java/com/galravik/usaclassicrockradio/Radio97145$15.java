/*
 * Forwards track info fetched for one audio item to the activity for display, and on error codes
 * -3 or -1 keeps the error text in lastBadHtml.
 */
package com.galravik.usaclassicrockradio;

final class Radio97145$15
    implements StreamInfoTask2.AudioFocusListener
{

    Radio97145$15( Radio97145 radio97145, AudioItem audioitem )
    {
        outer = radio97145;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        outer.showTrackInfo( item, trackinfo );
    }

    @Override
    public final void onError( String s, int i )
    {
        if ( i == -3 || i == -1 )
            outer.lastBadHtml = s;
    }

	final Radio97145 outer;
	final AudioItem item;
}
