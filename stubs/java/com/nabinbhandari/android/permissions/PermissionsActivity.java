// Stand-in for the helper activity of the "permissions" library (com.nabinbhandari.android.permissions),
// which no registry here serves. Started by Permissions.check: it asks the platform for the
// missing permissions and reports the outcome to the pending PermissionHandler, then finishes.
// Declare it in the manifest with a translucent theme.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;

public class PermissionsActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";

    private static final int REQUEST_PERMISSIONS = 6937;
    private static final int REQUEST_SETTINGS = 6739;
    /** Remembers which permissions were asked for once, to tell "blocked" from "never asked". */
    private static final String PREFS_ASKED = "permissions_asked";

    /** The handler of the running request; cleared once it has been told the outcome. */
    static PermissionHandler permissionHandler;
    /** The dialog texts of the running request. */
    static Permissions.Options options;

    private ArrayList<String> allPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allPermissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (allPermissions == null || permissionHandler == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // Recreated while the system request was up; its result comes to this instance.
            return;
        }
        ArrayList<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            grant();
            return;
        }

        SharedPreferences asked = getSharedPreferences(PREFS_ASKED, Context.MODE_PRIVATE);
        ArrayList<String> blocked = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : missing) {
            boolean rationaleWanted = shouldShowRequestPermissionRationale(permission);
            if (rationaleWanted) {
                showRationale = true;
            } else if (asked.getBoolean(permission, false)) {
                blocked.add(permission);
            }
        }

        if (!blocked.isEmpty()) {
            if (permissionHandler.onBlocked(getApplicationContext(), blocked)) {
                permissionHandler = null;
                finish();
            } else {
                showSettingsDialog();
            }
            return;
        }

        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        if (showRationale && !TextUtils.isEmpty(rationale)) {
            new AlertDialog.Builder(this)
                    .setTitle(options.rationaleDialogTitle)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> request(missing))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> deny(missing))
                    .setOnCancelListener(dialog -> deny(missing))
                    .show();
        } else {
            request(missing);
        }
    }

    private ArrayList<String> missingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : allPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private void request(ArrayList<String> missing) {
        SharedPreferences.Editor asked = getSharedPreferences(PREFS_ASKED, Context.MODE_PRIVATE).edit();
        for (String permission : missing) {
            asked.putBoolean(permission, true);
        }
        asked.apply();
        requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> justBlocked = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // An interrupted request comes back with no results: everything counts as refused.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    justBlocked.add(permissions[i]);
                }
            }
        }
        if (denied.isEmpty()) {
            grant();
        } else if (!justBlocked.isEmpty()) {
            PermissionHandler handler = permissionHandler;
            permissionHandler = null;
            if (handler != null) {
                handler.onJustBlocked(getApplicationContext(), justBlocked, denied);
            }
            finish();
        } else {
            deny(denied);
        }
    }

    private void showSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(options.settingsDialogTitle)
                .setMessage(options.settingsDialogMessage)
                .setPositiveButton(options.settingsText, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, REQUEST_SETTINGS);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> deny(missingPermissions()))
                .setOnCancelListener(dialog -> deny(missingPermissions()))
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            // Back from the app settings: whatever is still missing counts as refused.
            ArrayList<String> missing = missingPermissions();
            if (missing.isEmpty()) {
                grant();
            } else {
                deny(missing);
            }
        }
    }

    private void grant() {
        PermissionHandler handler = permissionHandler;
        permissionHandler = null;
        if (handler != null) {
            handler.onGranted();
        }
        finish();
    }

    private void deny(ArrayList<String> denied) {
        PermissionHandler handler = permissionHandler;
        permissionHandler = null;
        if (handler != null) {
            handler.onDenied(getApplicationContext(), denied);
        }
        finish();
    }
}
