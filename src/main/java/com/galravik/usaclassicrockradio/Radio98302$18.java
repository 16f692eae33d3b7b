/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98302$18 implements Runnable {
    final Radio98302 owner;

    Radio98302$18(Radio98302 radio98302) {
        owner = radio98302;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
