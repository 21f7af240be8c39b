// Stand-in for com.nabinbhandari.android.permissions.Permissions (the "permissions" library, which
// no registry here serves): check(...) and the Options the app sets. Written from the app's
// callers; the request itself runs in PermissionsActivity.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;

public final class Permissions {

    private Permissions() {
    }

    /**
     * Calls handler.onGranted() at once when every permission is held. Otherwise starts
     * PermissionsActivity, which asks for the missing ones (showing the rationale first when the
     * system says one should be shown and it is not empty) and reports to the handler.
     *
     * @param rationale shown before asking again for a permission refused earlier; may be null
     * @param options   dialog texts; may be null
     */
    public static void check(Context context, String[] permissions, String rationale, Options options, PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        PermissionsActivity.permissionHandler = handler;
        PermissionsActivity.options = options != null ? options : new Options();
        Intent intent = new Intent(context, PermissionsActivity.class)
                .putStringArrayListExtra(PermissionsActivity.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)))
                .putExtra(PermissionsActivity.EXTRA_RATIONALE, rationale);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Texts of the dialogs PermissionsActivity may show. Every setter returns this object. */
    public static class Options {
        String rationaleDialogTitle;
        String settingsDialogTitle = "Permissions required";
        String settingsDialogMessage = "Some permissions were refused with \"don't ask again\". They can be turned on in the app settings.";
        String settingsText = "Settings";

        public Options setRationaleDialogTitle(String rationaleDialogTitle) {
            this.rationaleDialogTitle = rationaleDialogTitle;
            return this;
        }

        public Options setSettingsDialogMessage(String settingsDialogMessage) {
            this.settingsDialogMessage = settingsDialogMessage;
            return this;
        }

        public Options setSettingsText(String settingsText) {
            this.settingsText = settingsText;
            return this;
        }
    }
}
