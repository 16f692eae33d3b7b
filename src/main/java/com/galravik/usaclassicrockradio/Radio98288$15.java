package com.galravik.usaclassicrockradio;

/**
 * Track info callback bound to one AudioItem captured at creation.
 */
final class Radio98288$15 implements StreamInfoTask2.AudioFocusListener {

	final Radio98288 outer;
       final AudioItem val$item;

       Radio98288$15(Radio98288 p1, AudioItem i)
       {
           outer = p1;
           val$item = i;
       }

       @Override
       public final void onError(String p1, int p2)
       {
    	   // Only codes -3 and -1 store p1 in lastBadHtml. Every other code is ignored.
    	   if( p2 == -3 || p2 == -1 )
    	   {
    		   outer.lastBadHtml = p1;
    	   }
       }
       

       @Override
       public final void onTrackInfo(TrackInfo par1TrackInfo) {
           // The captured item is forwarded together with the result.
           this.outer.showTrackInfo(this.val$item, par1TrackInfo);
           return;
       }
   }
