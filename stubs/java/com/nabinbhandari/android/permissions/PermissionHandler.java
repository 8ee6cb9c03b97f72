/*
 * A small stand-in for Nabin Bhandari's Android permissions library
 * (com.nabinbhandari.android:permissions), written for this app because the library is not served
 * here; only the members the app calls.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * Told by {@link Permissions#check} whether the permissions it was asked about are granted.
 */
public abstract class PermissionHandler {

    /** Every permission asked about is granted. */
    public abstract void onGranted();

    /** Some permissions are not granted; they are listed in deniedPermissions. */
    public abstract void onDenied(Context context, ArrayList<String> deniedPermissions);
}
