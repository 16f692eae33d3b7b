/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.galravik.usaclassicrockradio;

import android.widget.Toast;

final class Radio98304$18 implements Runnable {
  final Radio98304 radio;

  Radio98304$18(Radio98304 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(
        radio,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
