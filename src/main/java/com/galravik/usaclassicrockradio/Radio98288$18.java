/*
 * Removes dialog 3 from the outer Radio98288 and shows a long toast saying track info could not be
 * fetched; no trackInfo field changes.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98288$18 implements Runnable {

	final Radio98288 outer;

    Radio98288$18(Radio98288 outer) {
       
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
