package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98301$18 implements Runnable
{

    final Radio98301 this$0;

    Radio98301$18(Radio98301 radio98301)
    {
        this$0 = radio98301;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3, then shows a long toast, since 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
