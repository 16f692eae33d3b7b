/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98296$18 implements Runnable {
    final Radio98296 outer;

    Radio98296$18(Radio98296 radio98296) {
        outer = radio98296;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
