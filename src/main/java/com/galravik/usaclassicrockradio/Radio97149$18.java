/*
 * When run, closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97149$18 implements Runnable {
    Radio97149$18(final Radio97149 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Radio97149 outer;
}
