/*
 * Repeats a task on the main thread until stopped. The loop reposts itself after each tick, and
 * stop removes the pending post. The first tick comes a full interval after start, not at once,
 * and the running flag keeps repeated starts from adding a second loop.
 */
package com.SolsaLix.goodapp;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second, from start() until stop(). */
final class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;
    private boolean running;

    BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starting a running blink changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
