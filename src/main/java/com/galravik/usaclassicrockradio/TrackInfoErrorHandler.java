package com.galravik.usaclassicrockradio;

import android.widget.Toast;

/**
 * Displays an error message when loading track info failed.
 *
 */
final class TrackInfoErrorHandler implements Runnable {

	private final Radio98292 outer;
	
	TrackInfoErrorHandler(Radio98292 mainActivity) {
		this.outer = mainActivity;
	}
	
	@Override
	public void run() {
		// Removes the same dialog id the other track info handlers remove before showing the error
		// toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
    
}// END TrackInfoErrorHandler
