/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97147$18 implements Runnable
{
    final Radio97147 activity;
    
    Radio97147$18(final Radio97147 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
