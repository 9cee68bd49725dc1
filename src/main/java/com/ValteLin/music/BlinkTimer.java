package com.ValteLin.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again at a fixed interval on the main thread, for as long as running
 * is set. The owner starts it by posting tick through handler and setting running, and stops it
 * by removing tick and clearing running.
 */
public class BlinkTimer {

    /**
     * Ticks always run on the main thread, whichever thread creates the timer.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick;
    long intervalMs = 500;
    boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();

                // Re-posted from here, so the owner posts only the first tick.
                if (running) {
                    // intervalMs is read at every tick, so changing it takes effect from the next
                    // tick.
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
    }
}
