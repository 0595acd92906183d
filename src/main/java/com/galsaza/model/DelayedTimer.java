package com.galsaza.model;

import android.os.SystemClock;

/** Tells whether its window has passed since the last start; true before any start. */
public class DelayedTimer {
    private static final long WINDOW_MS = 1000;
    /**
     * It starts one window in the past, so isValidate is true before the first start.
     */
    private long startTime = -WINDOW_MS;

    public void updateStartTime() {
        startTime = SystemClock.elapsedRealtime();
    }

    public boolean isValidate() {
        // Example: started at 5000 ms, it is false at 5999 and true from 6000 on.
        return SystemClock.elapsedRealtime() - startTime >= WINDOW_MS;
    }
}
