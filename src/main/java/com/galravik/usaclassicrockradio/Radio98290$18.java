/*
 * Reports a failed track-info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98290$18 implements Runnable {
    final /* synthetic */ Radio98290 radio;

    Radio98290$18(Radio98290 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
