package com.quadazo.pecansquarelifeapp.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.quadazo.pecansquarelifeapp.R;

/**
 * The location reader a screen makes for itself; when location is off it can send the user to
 * the location settings.
 */
public class LocationTrack extends GPSTracker {

    public LocationTrack(Context context) {
        super(context);
    }

    /**
     * mContext has to be an Activity, because a dialog cannot be shown from an application
     * context. Cancel only closes the dialog.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.location_settings_title)
                .setMessage(R.string.location_settings_message)
                .setPositiveButton(R.string.location_settings_button, (dialog, which) ->
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }
}
