/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97146$18 implements Runnable {
    final Radio97146 radio;

    Radio97146$18(Radio97146 radio97146) {
        this.radio = radio97146;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
