/*
 * Shows a one-button AlertDialog about the missing connection. newInstance stores the callback in
 * a plain field, and the OK button calls it.
 */
package com.quadazo.pecansquarelifeapp.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quadazo.pecansquarelifeapp.R;

/**
 * Tells the user there is no network; OK closes it and reports to the callback.
 */
public class NoNetworkFragmentDialog extends DialogFragment {

    public interface Callback {
        void onOkClick();
    }

    /**
     * The callback is held only in this field, not in the arguments Bundle. When the system
     * recreates the fragment it is null, and OK then only closes the dialog.
     */
    private Callback callback;

    public static NoNetworkFragmentDialog newInstance(Callback callback) {
        NoNetworkFragmentDialog dialog = new NoNetworkFragmentDialog();
        dialog.callback = callback;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.check_internet_connection)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Guards against a null callback, whether none was passed or it was lost on
                    // recreation. The dialog closes either way.
                    if (callback != null) {
                        callback.onOkClick();
                    }
                })
                .create();
    }
}
