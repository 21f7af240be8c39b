/*
 * Writes each message with a timestamp to logcat and appends it to a per-hour text file under the
 * app's external files directory in event-logs. log is synchronized on the class because both
 * static SimpleDateFormat instances are shared and not thread-safe, and because concurrent appends
 * would interleave.
 */
package de.garbenor.farmpilot.app.utils;

import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProblemFileLogger {

    private static final String LOGTAG = ProblemFileLogger.class.getName();

    /**
     * Used for the file name, so each calendar hour gets its own file.
     */
    static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy_MM_dd_HH");
    static SimpleDateFormat dateTime = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");

    public static synchronized void log(String msg) {
        Date now = new Date();
        // Messages over 150 characters keep their first 149 characters plus "...". A null message
        // throws before the try block.
        if (msg.length() > 150) {
            msg = dateTime.format(now) + ";" + msg.subSequence(0, 149) + "...";
        } else {
            msg = dateTime.format(now) + ";" + msg;
        }

        Log.d(LOGTAG, msg);
        try {
            File filesDir = new File(MyApplicationContext.getInstance().getExternalFilesDir(null) + "/event-logs");
            if (!filesDir.exists()) {
                // mkdir creates only the final directory level.
                filesDir.mkdir();
            }

            String fdelete = dayFormat.format(now);
            File file = new File(MyApplicationContext.getInstance().getExternalFilesDir(null) + "/event-logs", fdelete + "_Problem.txt");
            // FileWriter in append mode adds one line per call instead of overwriting the hour's
            // file.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            pw.println(msg);
            pw.close();

        } catch (Exception ex) {
            // File errors are only logged as a warning. The message has already reached logcat.
            Log.w(LOGTAG, "ProblemFileLogger failed:", ex);
        }
    }
}
