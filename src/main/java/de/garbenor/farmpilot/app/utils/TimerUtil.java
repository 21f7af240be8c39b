/*
 * Keeps static timing state, the last timestamp and token, which reset clears, and a German-locale
 * date format with milliseconds. Messages are written to the debug log under the class name.
 */
package de.garbenor.farmpilot.app.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimerUtil {

    private static final String TAG = TimerUtil.class.getName();
    private static final double SECOND_IN_MILLIS = 1000;


    private static Date lastLog;
    private static String lastToken;

    /**
     * Gives year, month, day, hours, minutes, seconds and milliseconds separated by dots,
     * underscores and colons.
     */
    private static String dateWithMilisec = "yyyy.MM.dd_HH:mm:ss_SSS";
    private static SimpleDateFormat sdf = new SimpleDateFormat(dateWithMilisec, Locale.GERMAN);

    private TimerUtil() {
    }

    public static void reset() {
        lastLog = null;
        lastToken = null;
    }

    public static void logTime(String token) {
    }

    /**
     * Debug-level output tagged with the class name.
     */
    private static void logMessage(String msg) {
        Log.d(TAG, msg);
    }
}
