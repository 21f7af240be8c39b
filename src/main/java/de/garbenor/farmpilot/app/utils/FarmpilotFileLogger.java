package de.garbenor.farmpilot.app.utils;

import android.content.Context;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes diagnostic logs into the event-logs folder of the app's external files directory, one
 * file per day and kind: "yyyy.MM.dd_NETWORK.txt" for the server traffic and
 * "yyyy.MM.dd_TIMEACCOUNTING.txt" for the working-time events. Each line is
 * "yyyy.MM.dd-HH:mm:ss;text". The network log is written only when the caller checked
 * isNetworkTrafficLoggingEnabled(); the time-accounting methods check their preference themselves.
 * Write failures are only logged.
 */
public class FarmpilotFileLogger {

    private static final String LOGTAG = FarmpilotFileLogger.class.getName();

    private static final String NETWORK_FILE_SUFFIX = "_NETWORK.txt";
    private static final String TIME_ACCOUNTING_FILE_SUFFIX = "_TIMEACCOUNTING.txt";

    static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd");
    static SimpleDateFormat dateTime = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");

    public static boolean isNetworkTrafficLoggingEnabled() {
        SharedPreferencesHandler preferences = MyApplicationContext.getSharedPreferencesHandler();
        return preferences != null && preferences.isNetworkTrafficLoggingEnabled();
    }

    private static boolean isTimeAccountingLoggingEnabled() {
        SharedPreferencesHandler preferences = MyApplicationContext.getSharedPreferencesHandler();
        return preferences != null && preferences.isTimeaccountingLoggingEnabled();
    }

    /**
     * E.g. "REQUEST Startworkingtime: {...}".
     */
    public static void logRequestToFile(Context context, String command, String json) {
        writeLine(context, NETWORK_FILE_SUFFIX, "REQUEST " + command + ": " + json);
    }

    public static void logResponseToFile(Context context, String command, String text) {
        writeLine(context, NETWORK_FILE_SUFFIX, "RESPONSE " + command + ": " + text);
    }

    /**
     * For messages from the app side of time accounting (screen and JSON building).
     */
    public static void logTimeAccountingApp(String message) {
        if (isTimeAccountingLoggingEnabled()) {
            writeLine(MyApplicationContext.getInstance(), TIME_ACCOUNTING_FILE_SUFFIX, "APP " + message);
        }
    }

    /**
     * For messages from the service side (queue and sending).
     */
    public static void logTimeAccountingService(String message) {
        if (isTimeAccountingLoggingEnabled()) {
            writeLine(MyApplicationContext.getInstance(), TIME_ACCOUNTING_FILE_SUFFIX, "SERVICE " + message);
        }
    }

    /**
     * Logs only for the result intents of the start and stop working-time events, so the
     * time-accounting log shows what happened to those requests in the queue.
     */
    public static void logTimeAccountingServiceIfIntentMatches(String intentName, String message) {
        if ("farmpilot.start.activity.received.intent".equals(intentName)
                || "farmpilot.stop.activity.received.intent".equals(intentName)) {
            logTimeAccountingService(intentName + ": " + message);
        }
    }

    private static synchronized void writeLine(Context context, String fileSuffix, String text) {
        if (context == null) {
            return;
        }
        Date date = new Date();
        String line = dateTime.format(date) + ";" + text;
        try {
            File logDir = new File(context.getExternalFilesDir(null) + "/event-logs");
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            File logFile = new File(logDir, dayFormat.format(date) + fileSuffix);
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
            writer.println(line);
            writer.close();
        } catch (Exception e) {
            Log.w(LOGTAG, "writing log failed:", e);
        }
    }
}
