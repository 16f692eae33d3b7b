package com.galravik.usaclassicrockradio;

/**
 * Removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info string.
 */
final class Radio98297$18 implements Runnable {

    Radio98297$18(final Radio98297 owner) {
        radio = owner;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        android.widget.Toast.makeText(
                radio, R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG).show();
    }

    final Radio98297 radio;
}
