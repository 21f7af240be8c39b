/*
 * Measures this app's own mobile and Wi-Fi traffic through NetworkStatsManager and compares
 * today's mobile use with a daily budget. The budget comes from the monthly limit in the shared
 * preferences. Every query goes through getNetworkTraffic, which first runs checkPermissions; on
 * API 23 a missing usage access saves the current limit, sets it to 0 and offers a dialog leading
 * to the system settings. isDailyVolumenExhausted keeps a static flag and broadcasts only when the
 * state turns exhausted. The singleton reads its system service from MainActivity, so it needs
 * that activity to exist on first use.
 */
package de.garbenor.farmpilot.app.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import java.util.Date;
import java.util.GregorianCalendar;

public class TrafficMonitorUtil {

    /**
     * Request code for the usage access settings screen, so MainActivity can recognise that
     * result.
     */
    public static final int REQUEST_CODE = 1239;

    private static TrafficMonitorUtil instance;


    String TAG = TrafficMonitorUtil.class.getName();
    NetworkStatsManager manager;
    /**
     * Limit saved by checkPermissions before it sets the preference to 0; it stays 0 until that
     * happens.
     */
    private int backupmaxNetworkTraffic = 0;

    /**
     * Subtracted from the monthly limit before it is split into daily budgets.
     */
    private static final int MONTHLY_TRAFFIC_FOR_SERVER_COMMUNICATION_IN_MB = 500;


    private TrafficMonitorUtil() {
    }

    public static TrafficMonitorUtil getInstance() {
        if (instance == null) {
            instance = new TrafficMonitorUtil();

            //NetworkStatsManager is available from API 23 (M) on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Fetched only on the first getInstance call. Below API 23 the manager stays null,
                // and every traffic query returns -1.
                instance.manager = (NetworkStatsManager) MainActivity.getInstance().getSystemService(NetworkStatsManager.class);
            }
        }
        return instance;
    }

    /**
     * @return consumed mobile traffic of today in bytes
     */
    public long getMobileNetworkTrafficForToday() {
        // Today spans 00:00:00 to 23:59:59 local time. Milliseconds are not reset, so both ends
        // keep the current millisecond value.
        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        startCalendar.set(GregorianCalendar.MINUTE, 0);
        startCalendar.set(GregorianCalendar.SECOND, 0);
        GregorianCalendar endCalendar = new GregorianCalendar();
        endCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        endCalendar.set(GregorianCalendar.MINUTE, 59);
        endCalendar.set(GregorianCalendar.SECOND, 59);
        return getMobileNetworkTraffic(startCalendar.getTime(), endCalendar.getTime());
    }

    /**
     * @return consumed wifi traffic of today in bytes
     */
    public long getWifiNetworkTrafficForToday() {
        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        startCalendar.set(GregorianCalendar.MINUTE, 0);
        startCalendar.set(GregorianCalendar.SECOND, 0);
        GregorianCalendar endCalendar = new GregorianCalendar();
        endCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
        endCalendar.set(GregorianCalendar.MINUTE, 59);
        endCalendar.set(GregorianCalendar.SECOND, 59);
        return getWiFiNetworkTraffic(startCalendar.getTime(), endCalendar.getTime());
    }

    /**
     * @return consumed mobile traffic in bytes
     */
    public long getMobileNetworkTraffic(Date start, Date end) {
        return getNetworkTraffic(start, end, ConnectivityManager.TYPE_MOBILE);
    }

    public long getWiFiNetworkTraffic(Date start, Date end) {
        return getNetworkTraffic(start, end, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * @param start
     * @param end
     * @param transport (either of TYPE_MOBILE or TYPE_WIFI)
     * @return consumed network traffic in bytes, -1 if it could not be determined
     */
    private long getNetworkTraffic(Date start, Date end, int transport) {
        // On API 23 this may also disable the limit and show the dialog before -1 is returned.
        if (checkPermissions() == false) {
            return -1;
        }

        if (start == null || end == null) {
            return -1;
        }

        try {
            if (manager != null) {
                // For Wi-Fi, and for mobile without READ_PHONE_STATE, an empty string is passed as
                // the subscriber id.
                String subscriberId = getSubscriberId(MainActivity.getInstance(), transport);
                int uid = Process.myUid();
                // Uses the app's own uid, so only this app's traffic is counted, not the whole
                // device's.
                NetworkStats networkStats = manager.queryDetailsForUid(transport, subscriberId,
                        start.getTime(), end.getTime(), uid);

                long trafficInBytes = 0;
                try {
                    // Received and sent bytes of every bucket are summed. The stats are closed in
                    // finally even if reading a bucket fails.
                    while (networkStats.hasNextBucket()) {
                        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                        networkStats.getNextBucket(bucket);
                        trafficInBytes = trafficInBytes + bucket.getRxBytes() + bucket.getTxBytes();
                    }
                } finally {
                    networkStats.close();
                }
                return trafficInBytes;
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }

        // Reached when the manager is null or the query threw; callers cannot tell these two cases
        // apart.
        return -1;
    }


    /**
     * On API 23 the usage stats access has to be granted in the system settings;
     * if it is missing, the traffic limit is disabled and the user is asked to grant it.
     * @return
     */
    private boolean checkPermissions() {
        // Only API 23 exactly is checked; any other version returns true.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            final MainActivity activity = MainActivity.getInstance();
            final AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName());
            boolean granted= (mode == AppOpsManager.MODE_ALLOWED);
            if (granted) {
                return true;
            }

            // Saving the limit first lets getBackupMaxNetworkTraffic still report it after the
            // preference is set to 0. The 0 makes isMobileTrafficLimitSet false.
            backupmaxNetworkTraffic = MyApplicationContext.getSharedPreferencesHandler().getMaxNetworkTraffic();
            MyApplicationContext.getSharedPreferencesHandler().setMaxNetworkTraffic(0);

            DialogUtil.showYesNoDialog(activity, activity.getString(R.string.traffic_permission_title), activity.getString(R.string.traffic_permission_message),
                    activity.getString(R.string.traffic_permission_option_settings), activity.getString(R.string.traffic_permission_option_disable_feature),
                    new YesNoDialogClickListener() {
                        @Override
                        public void onYesPressed(DialogInterface dialog) {
                            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // The result comes back to MainActivity under REQUEST_CODE. The no
                            // button only closes the dialog and leaves the limit at 0.
                            activity.startActivityForResult(intent, REQUEST_CODE);
                            dialog.dismiss();
                        }

                        @Override
                        public void onNoPressed(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }
                    );
            // False is returned right after the dialog is shown, without waiting for the user's
            // choice.
            return false;
        } else {
            return true;
        }
    }

    /**
     * The monthly maximum minus 500MB for server communication, divided by the days of the current month
     * @return in bytes
     */
    public long getMaxDailyTraffic() {
        // The preference is treated as gigabytes here and converted through kilobytes to bytes.
        long maxInGB = MyApplicationContext.getInstance().getSharedPreferencesHandler().getMaxNetworkTraffic();
        long maxInKB = maxInGB * 1024 * 1024;
        long maxInBytes = maxInKB * 1024;
        GregorianCalendar calendar = new GregorianCalendar();
        // Example: 3 GB is 3221225472 bytes; minus 524288000 gives 2696937472; divided by 30 days,
        // with integer division, gives 89897915 bytes per day.
        long budget = ((maxInBytes - (MONTHLY_TRAFFIC_FOR_SERVER_COMMUNICATION_IN_MB * 1024 * 1024))) / calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        // A limit below the 500 MB reserve, 0 included, gives a negative budget, which is clamped
        // to 0.
        if (budget < 0) {
            return 0;
        } else {
            return budget;
        }
    }

    public boolean isDailyVolumenExhausted() {
        // The && skips the traffic query when no limit is set. An undetermined traffic of -1 is
        // below any budget of 0 or more, so it counts as not exhausted.
        boolean result = (isMobileTrafficLimitSet() && getMobileNetworkTrafficForToday() >= getMaxDailyTraffic());
        setDailyMobileTrafficExhausted(result);
        return result;
    }

    public boolean isMobileTrafficLimitSet() {
        return MyApplicationContext.getInstance().getSharedPreferencesHandler().getMaxNetworkTraffic() > 0;
    }

    /**
     * Static, so the last known state is shared by every caller and only changes are acted on.
     */
    private static boolean dailyMobileTrafficExhausted = false;

    private void setDailyMobileTrafficExhausted(boolean isExhausted) {
        // The broadcast is sent only on a change from not exhausted to exhausted. Later checks
        // while still exhausted stay silent, and a return to false allows the next broadcast.
        if (isExhausted != dailyMobileTrafficExhausted) {
            dailyMobileTrafficExhausted = isExhausted;
            if (isExhausted==true) {
                AppLocalBroadcaster.broadcastDailyMobileTrafficExhausted();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private String getSubscriberId(Context context, int networkType) {
        if (ConnectivityManager.TYPE_MOBILE == networkType) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The subscriber id is read only for mobile traffic and only with READ_PHONE_STATE
            // granted; in every other case the empty string below is returned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String subscriberId = tm.getSubscriberId();
                return subscriberId;
            }
        }
        return "";
    }

    /**
     * The limit saved when checkPermissions disabled it, or 0 if that never happened.
     */
    public int getBackupMaxNetworkTraffic() {
        return backupmaxNetworkTraffic;
    }
}
