/*
 * Removes dialog 3 from the owning Radio98305 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98305$18 implements Runnable
{
final Radio98305 radio;

	Radio98305$18(Radio98305 radio)
	{
	this.radio = radio;
	}

	@Override
	public final void run()
	{
 radio.removeDialog(3);

     Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
