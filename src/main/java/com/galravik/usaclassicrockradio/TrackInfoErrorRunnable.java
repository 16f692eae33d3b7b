/*
 * Dismisses dialog 3 on radio and shows a long toast saying the track info could not be obtained.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio97148 radio;

	TrackInfoErrorRunnable(Radio97148 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
