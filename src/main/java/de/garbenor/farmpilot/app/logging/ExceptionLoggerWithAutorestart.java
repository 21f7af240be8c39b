package de.garbenor.farmpilot.app.logging;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import de.garbenor.farmpilot.app.activities.FlavoredMainAcitivity;
import de.garbenor.farmpilot.app.activities.MainActivity;

import java.util.Date;

/**
 * ExceptionHandler that restarts the App automatically after a crash.
 */
public class ExceptionLoggerWithAutorestart extends ExceptionLogger {

    public static final String EXTRA_IS_RECOVERING_FROM_ERROR = "EXTRA_IS_RECOVERING_FROM_ERROR";
    private static Handler handler = new Handler();
    /**
     * A crash sooner than this after start goes to the default handler, so a crash right at
     * startup is not restarted every 2 seconds.
     */
    private static int DONT_RESTART_AP_IF_CRASHED_TRESHOLT_MS = 600000; // Restart only if the app ran for at least 10 min.

    public ExceptionLoggerWithAutorestart(Activity activity) {
        super(activity);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        MainActivity mainActivity = MainActivity.getInstance();
        long now_ms = new Date().getTime();
        // A null MainActivity instance also takes the no-restart branch.
        if (mainActivity != null && now_ms - mainActivity.getStartTimestampMs() >= DONT_RESTART_AP_IF_CRASHED_TRESHOLT_MS){
            Log.e(ExceptionLoggerWithAutorestart.class.getName(), "Crash detectet. Trying to restart app.");

            // Init: Intent for activity that should be started.
            Intent mStartActivity = new Intent(mainActivity.getApplicationContext(), FlavoredMainAcitivity.class);
            mStartActivity.putExtra(EXTRA_IS_RECOVERING_FROM_ERROR, true);

            // Start up the activity with PendingIntent.
            int mPendingIntentId = 0;
            // A fixed request code with FLAG_CANCEL_CURRENT replaces any earlier pending restart,
            // so only one restart is scheduled.
            PendingIntent mPendingIntent = PendingIntent.getActivity(mainActivity, mPendingIntentId,
                    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);

            // Set up a alarm that will restart the activity after 2 seconds.
            AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
            // The alarm must be set before super ends the process; RTC uses wall-clock time and
            // does not wake the device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);

            // Log the exception first. Then, Shut down.
            super.uncaughtException(thread, ex);
            // NOTE: super() itself shuts down everything...
        }
        else {
            Log.e(ExceptionLoggerWithAutorestart.class.getName(), "Application was not Run");
            // defaultUEH is the handler captured when this logger was constructed.
            defaultUEH.uncaughtException(thread, ex);
        }
    }
}
