/*
 * Hands track info for one stored AudioItem to the outer Radio98288's showTrackInfo, and on some
 * error codes keeps the rejected HTML text in its lastBadHtml field.
 */
package com.galravik.usaclassicrockradio;

final class Radio98288$15 implements StreamInfoTask2.AudioFocusListener {

	final Radio98288 outer;
       final AudioItem item;

       Radio98288$15(Radio98288 radio, AudioItem item)
       {
           outer = radio;
           this.item = item;
       }

       @Override
       public final void onError(String badHtml, int code)
       {
    	   // Only codes -3 and -1 store badHtml in lastBadHtml. Every other code is ignored.
    	   if( code == -3 || code == -1 )
    	   {
    		   outer.lastBadHtml = badHtml;
    	   }
       }
       

       @Override
       public final void onTrackInfo(TrackInfo trackInfo) {
           // The item given at construction is passed along, so the info is shown against that
           // item.
           this.outer.showTrackInfo(this.item, trackInfo);
           return;
       }
   }
