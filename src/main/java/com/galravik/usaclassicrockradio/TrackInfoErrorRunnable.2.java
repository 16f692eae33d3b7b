package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio97150 radio;
	TrackInfoErrorRunnable(Radio97150 radio) {
		this.radio = radio;
	}
    @Override
    public final void run() {
    	// The toast must be shown on a thread with a Looper, such as the UI thread.
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
