/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98300$18 implements Runnable {

	Radio98300$18(final Radio98300 radio) {
		this.radio = radio;
	}

	private final Radio98300 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
