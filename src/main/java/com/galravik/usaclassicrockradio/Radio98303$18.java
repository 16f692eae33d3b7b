/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast when track info
 * cannot be shown.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98303$18 implements Runnable {
    
    final Radio98303 radio;
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    Radio98303$18(Radio98303 radio) {
        this.radio = radio;
    }
}
