/*
 * Builds a platform AlertDialog whose positive button opens the system location settings screen
 * and whose negative button only closes the dialog. newInstance takes no arguments.
 */
package com.quadazo.pecansquarelifeapp.checkin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.quadazo.pecansquarelifeapp.R;

/**
 * Says that check-in needs the device's location, with a button to the location settings.
 */
public class NoLocationDialogFragment extends DialogFragment {

    public static NoLocationDialogFragment newInstance() {
        return new NoLocationDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws if the fragment is not attached. The dialog is rebuilt from
        // resources each time it is created, so it needs no saved state. Cancel passes a null
        // listener, which just dismisses.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.location_settings_title)
                .setMessage(R.string.no_location_check_in_msg)
                .setPositiveButton(R.string.location_settings_button, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
