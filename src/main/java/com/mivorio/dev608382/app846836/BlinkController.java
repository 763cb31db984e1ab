package com.mivorio.dev608382.app846836;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            BlinkController.this.tick.run();
            BlinkController.this.handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(final Runnable tick) {
        this.tick = tick;
    }

    /** A second start() restarts the one loop rather than adding another. */
    public void start() {
        this.handler.removeCallbacks(this.loop);
        this.handler.postDelayed(this.loop, INTERVAL_MS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
