package de.garbenor.farmpilot.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Answers what the device can do with phone numbers. Both answers come from the package manager at
 * the time of the call, so an app installed later is seen.
 */
public class HardwareUtil {

    private static HardwareUtil instance;

    private final Context context;

    private HardwareUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized HardwareUtil getInstance(Context context) {
        if (instance == null) {
            instance = new HardwareUtil(context);
        }
        return instance;
    }

    /**
     * True when an app handles ACTION_DIAL with a tel: number, i.e. a tap on a number can open
     * the dialer.
     */
    public boolean isDeviceHandlingDialIntents() {
        return isIntentHandled(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0")));
    }

    /**
     * True when the device has telephony and an app handles ACTION_CALL, i.e. it can place calls.
     */
    public boolean isDeviceHandlingCallIntents() {
        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        return isIntentHandled(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0")));
    }

    private boolean isIntentHandled(Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
