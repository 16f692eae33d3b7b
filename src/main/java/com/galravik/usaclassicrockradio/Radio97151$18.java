/*
 * Removes dialog 3 from the Radio97151 screen, then shows a long toast that track info is
 * unavailable.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio97151$18 implements Runnable
{

	Radio97151$18(Radio97151 radio97151)
	{
		this.radio = radio97151;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio97151 radio;
}
