/*
 * A small stand-in for Nabin Bhandari's Android permissions library
 * (com.nabinbhandari.android:permissions), written for this app because the library is not served
 * here; only the members the app calls.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks runtime permissions. When all are granted the handler's onGranted runs at once. When some
 * are missing and the context is an Activity, the missing ones are requested from the system (the
 * answer goes to that activity's onRequestPermissionsResult), and the handler's onDenied is told
 * which ones are missing now; a later check, after the user has granted them, calls onGranted.
 * The library's rationale and settings dialogs are not shown.
 */
public class Permissions {

    private static final int REQUEST_CODE = 6739;

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
            return;
        }
        // A context that is not an Activity gets no request here, unlike the library, which asks
        // through its own activity.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, denied.toArray(new String[0]), REQUEST_CODE);
        }
        handler.onDenied(context, denied);
    }

    /**
     * Titles of the library's rationale and settings dialogs. They are kept as given; this
     * stand-in shows neither dialog.
     */
    public static class Options {
        String rationaleDialogTitle = "Permissions Required";
        String settingsDialogTitle = "Permissions Required";

        public Options setRationaleDialogTitle(String rationaleDialogTitle) {
            this.rationaleDialogTitle = rationaleDialogTitle;
            return this;
        }

        public Options setSettingsDialogTitle(String settingsDialogTitle) {
            this.settingsDialogTitle = settingsDialogTitle;
            return this;
        }
    }
}
