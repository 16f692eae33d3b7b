/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the owner
 * as its context.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97153$18 implements Runnable {
   final Radio97153 owner;

   Radio97153$18(Radio97153 radio) {
      this.owner = radio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
