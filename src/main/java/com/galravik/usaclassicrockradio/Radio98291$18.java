/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98291$18 implements Runnable
{
  final Radio98291 radio;
  
  Radio98291$18(Radio98291 radio)
  {
    super();
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dismisses dialog 3.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
