/*
 * A repeating main-thread timer: each run calls the action and then, while running is true,
 * schedules itself again after interval milliseconds.
 */
package com.ixtelix.khadiii.androapp2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running. The caller starts it with
 * handler.postDelayed(runnable, interval) and running = true, and stops it with
 * handler.removeCallbacks(runnable) and running = false.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long interval = 500;
    public boolean running;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            public void run() {
                action.run();
                // running is read after the action, so setting it to false inside the action stops
                // the timer after that run.
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
