/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

// Referenced classes of package com.galravik.usaclassicrockradio:
//            Radio97145

final class Radio97145$18
    implements Runnable
{

    Radio97145$18( Radio97145 radio97145 )
    {
        outer = radio97145;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, 1 ).show();
    }

	final Radio97145 outer;
}
