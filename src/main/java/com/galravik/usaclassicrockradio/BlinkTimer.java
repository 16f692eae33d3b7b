/*
 * Runs a Runnable that calls the tick and then reposts itself on the main looper while the running
 * flag holds. start and stop switch both the flag and the posted callback.
 */
package com.galravik.usaclassicrockradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the stations blink the time
 * of a paused track with it.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once. The running check makes
            // a second start do nothing, so only one loop is ever posted.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        // Clearing the flag also stops a loop that is already dequeued, because run checks the
        // flag before it ticks.
        running = false;
        handler.removeCallbacks(loop);
    }
}
