/*
 * Handles uncaught throwables for the app by writing the device model, OS release and stack trace
 * to a timestamped text file in the activity's external files directory, logging that path,
 * stopping FarmpilotService and exiting the process with status 2. The constructor records
 * whichever default handler was installed at that moment in defaultUEH for subclasses;
 * uncaughtException here never delegates to it.
 */
package de.garbenor.farmpilot.app.logging;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import de.garbenor.farmpilot.app.service.FarmpilotService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Exception Logger: Saves the exception stack trace to the device,
 * stops the service and exits the process.
 */
public class ExceptionLogger implements Thread.UncaughtExceptionHandler {

    protected Thread.UncaughtExceptionHandler defaultUEH;
    private Activity activity;

    public ExceptionLogger(Activity aActivity) {
        activity = aActivity;
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        File dir = new File(activity.getExternalFilesDir(null).getAbsolutePath());
        if(!dir.exists()) {
            dir.mkdirs();
        }

        final String timeFormat = "yy.MM.dd-HH.mm.ss";
        final SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
        final String filename = sdf.format(new Date());

        // The pattern gives a two-digit year, month, day, hour, minute and second, separated by
        // dots; two crashes in the same second map to the same file name.
        File file = new File(dir.getAbsolutePath() + "/" + filename + "_farmpilot_exception.txt");

        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        final String model = Build.MODEL;
        final String version = Build.VERSION.RELEASE;

        PrintWriter writer;
        try {
            // The PrintWriter(String) constructor creates or truncates the file; if it throws
            // FileNotFoundException, no report is written but the process still exits below.
            writer = new PrintWriter(file.getAbsolutePath());
            writer.println("model=" + model);
            writer.println("version=" + version);
            e.printStackTrace(writer);
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        e.printStackTrace();

        Log.e("FARMPILOT", "Error log written to: " + file.getAbsolutePath());

        // The service is stopped before exiting; System.exit ends the process, so control never
        // returns to the crashing thread or any other handler.
        activity.stopService(new Intent(activity, FarmpilotService.class));
        System.exit(2);
    }

    /**
     * Dereferences a null String, so calling it throws a NullPointerException on the calling
     * thread.
     */
    public static void createNullpointerExeption() {
        String test = null;
        Log.d("TAG", test.length() + "");
    }
}
