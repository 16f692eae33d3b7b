package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98303$18 implements Runnable {
    
    final Radio98303 radio;
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the failure message is shown.
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
    
    Radio98303$18(Radio98303 radio) {
        this.radio = radio;
    }
}
