package com.dalvitix.dev16.greekaudiobible;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread at a fixed interval while started, as the player does with
 * its time view while paused.
 */
public class BlinkTimer {

    /**
     * The first blink comes one interval after start() and each later one an interval after the
     * previous.
     */
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // This check ends the loop once stop() has cleared the flag, even if a tick was
            // already running.
            if (running) {
                blink.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking; a timer already running keeps its pace. */
    public void start() {
        if (!running) {
            running = true;
            // Posting only when not already running keeps a single tick in the queue, so the pace
            // never doubles.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
