/*
 * Removes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98307$18 implements Runnable {
    final Radio98307 radio;

    Radio98307$18(Radio98307 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
