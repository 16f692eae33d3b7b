/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98299$18 implements Runnable {
    final Radio98299 activity;

    Radio98299$18(Radio98299 radio98299) {
        this.activity = radio98299;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
