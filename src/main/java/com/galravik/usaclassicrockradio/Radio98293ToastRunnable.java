/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98293ToastRunnable implements Runnable
{
	final Radio98293 owner;
	Radio98293ToastRunnable( Radio98293 owner2 )
	{
		owner = owner2;
	}
	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
