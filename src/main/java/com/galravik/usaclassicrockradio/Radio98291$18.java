package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98291$18 implements Runnable
{
  final Radio98291 this$0;
  
  Radio98291$18(Radio98291 radio)
  {
    super();
    this.this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
