/*
 * Closes the activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Radio98298 activity;
	TrackInfoErrorTask(final Radio98298 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
