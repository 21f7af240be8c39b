/*
 * Locks phones to portrait; on other devices the requested orientation is left as it is.
 */
package de.garbenor.farmpilot.app.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import de.garbenor.farmpilot.app.AppStatus;

public class ActivityUtils {

    public static void setDisplayRotationEnabled(Activity activity) {
        if (AppStatus.getInstance().isPhone()) {
            //force portrait mode on phones
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
