/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched, leaving the
 * pending task and item untouched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97144$18 implements Runnable {

    final Radio97144 activity;

    Radio97144$18(Radio97144 audiostreamerhelper) {
        super();
        activity = audiostreamerhelper;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
