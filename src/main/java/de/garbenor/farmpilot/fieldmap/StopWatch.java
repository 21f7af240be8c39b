/*
 * Logs a start message and records a timestamp on construction or start, then logs the elapsed
 * time on stop; calling start again resets the reference point.
 */
package de.garbenor.farmpilot.fieldmap;

import android.util.Log;

public class StopWatch {

    long start = 0;
    long end = 0;

    public StopWatch() {
        this.start();
    }

    public StopWatch(String message) {
        this.start(message);
    }

    public void start() {
        this.start(null);
    }

    public void start(String message) {
        if(message==null) {
            message = "stopwatch started";
        }
        Log.d("Stopwatch", message);
        this.start = System.currentTimeMillis();
    }

    public void stop(String message) {
        this.end = System.currentTimeMillis();
        long diff = this.end - this.start;
        // Integer division truncates the seconds, so 2500 ms logs as 2s (2500ms).
        Log.d("Stopwatch", message + " " + diff / 1000 + "s" + " (" + diff + "ms)");
    }
}
