/*
 * Failure counterpart of the other track-info runnables: unlike them, it leaves infoTask,
 * pendingInfoItem and every track-info field as they were.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98301$18 implements Runnable
{

    final Radio98301 radio;

    Radio98301$18(Radio98301 radio98301)
    {
        radio = radio98301;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3, then shows a long toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
