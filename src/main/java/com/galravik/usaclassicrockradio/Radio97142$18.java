/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97142$18 implements Runnable {
    final Radio97142 radio;

    Radio97142$18(Radio97142 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
