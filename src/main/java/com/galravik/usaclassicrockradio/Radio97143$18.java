/*
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97143$18 implements Runnable {

	final Radio97143 radio;

	Radio97143$18(Radio97143 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {

		radio.removeDialog(3); // Loading dialog

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
