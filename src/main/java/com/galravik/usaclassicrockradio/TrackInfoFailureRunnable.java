/*
 * Runnable that removes dialog 3 from radio and shows a long toast saying track info could not be
 * retrieved.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Radio98295 radio;

    TrackInfoFailureRunnable(Radio98295 radio)
    {
	this.radio = radio;
    }

    @Override
    public final void run()
    {
	// Close the dialog.
	radio.removeDialog(3);
	// Report the error.
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
