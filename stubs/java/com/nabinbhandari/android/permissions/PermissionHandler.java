// Stand-in for com.nabinbhandari.android.permissions.PermissionHandler (the "permissions" library,
// which no registry here serves): the callbacks Permissions.check reports to. Written from the
// app's callers.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class PermissionHandler {

    /** Every requested permission is held. */
    public abstract void onGranted();

    /**
     * Some permissions were refused. The default only logs them.
     *
     * @param context           the application context
     * @param deniedPermissions the permissions still missing
     */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.w(PermissionHandler.class.getName(), "Permissions denied: " + deniedPermissions);
    }

    /**
     * Some permissions had been refused with "don't ask again" before this request, so the system
     * dialog can no longer be shown.
     *
     * @return true when the request ends here; false (the default) to offer the app settings
     */
    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        Log.w(PermissionHandler.class.getName(), "Permissions blocked: " + blockedList);
        return false;
    }

    /**
     * Some permissions were refused with "don't ask again" in this request. The default reports
     * them like any other refusal through {@link #onDenied}.
     */
    public void onJustBlocked(Context context, ArrayList<String> justBlockedList, ArrayList<String> deniedPermissions) {
        Log.w(PermissionHandler.class.getName(), "Permissions just blocked: " + justBlockedList);
        onDenied(context, deniedPermissions);
    }
}
