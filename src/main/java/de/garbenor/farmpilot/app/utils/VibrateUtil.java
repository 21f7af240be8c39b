/*
 * Vibrates the device once for 500 milliseconds through the system vibrator service.
 */
package de.garbenor.farmpilot.app.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtil {

    public static void vibrateNormal(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
    }
}
