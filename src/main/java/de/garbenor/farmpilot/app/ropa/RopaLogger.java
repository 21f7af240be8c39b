/*
 * Writes one line per terminal message to logcat and appends the same line to a per-day text file
 * under event-logs in the app's external files directory. RopaConnection calls logRopaMessage
 * after each send, but only when isRopaTrafficLoggingEnabled returns true.
 */
package de.garbenor.farmpilot.app.ropa;

import android.content.Context;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RopaLogger {
    private static final String LOGTAG = RopaLogger.class.getCanonicalName();

    static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd");
    static SimpleDateFormat dateTime = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");

    public static void logRopaMessage(Context context, String message, RopaResponse response, Exception exception){
        Date date = new Date();

        // Each line is the timestamp and the message separated by ";". When they are non-null, "
        // -> " plus the response's toString and " -> EXCEPTION: " plus the error are appended.
        String log = dateTime.format(date) + ";" + message;

        if (response != null) {
            log = log + " -> " + response.toString();
        }
        if (exception != null) {
            log = log + " -> EXCEPTION: " + exception.toString();
        }
        Log.d(LOGTAG, "logging ROPA : " + log);

        File logDir = new File(context.getExternalFilesDir(null) + "/event-logs");
        if (!logDir.exists()) logDir.mkdir();
        // The file name starts with dayFormat, so all messages of one calendar day share a file;
        // FileWriter opens it in append mode.
        File logFile = new File(context.getExternalFilesDir(null) + "/event-logs", dayFormat.format(date) + "_ROPA.txt");
        try {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
            writer.println(log);
            writer.close();
        } catch (IOException e) {
            Log.w(LOGTAG, "logRopaMessage failed:", e);
        }
    }

    public static boolean isRopaTrafficLoggingEnabled(){
        MyApplicationContext.getInstance();
        return MyApplicationContext.getSharedPreferencesHandler().isNetworkTrafficLoggingEnabled();
    }

}
