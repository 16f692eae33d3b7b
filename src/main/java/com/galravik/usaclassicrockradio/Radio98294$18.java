/*
 * Closes dialog 3 and tells the user with a long toast that track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98294$18 implements Runnable {

    final Radio98294 radio;

    Radio98294$18(Radio98294 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
