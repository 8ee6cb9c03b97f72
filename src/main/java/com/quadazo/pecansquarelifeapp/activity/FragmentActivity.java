package com.quadazo.pecansquarelifeapp.activity;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.quadazo.pecansquarelifeapp.R;

/**
 * Base of the app's activities: a progress HUD while a request runs, a titled alert, and the id
 * of the container the fragment screens open in.
 */
public class FragmentActivity extends AppCompatActivity {

    /**
     * Created on first use and reused, so repeated show calls never stack several HUDs. It cannot
     * be cancelled, so the user cannot dismiss it while a request runs.
     */
    private KProgressHUD progressHUD;

    public void showLoader(boolean show) {
        if (show) {
            if (progressHUD == null) {
                progressHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false);
            }
            progressHUD.show();
        } else if (progressHUD != null) {
            progressHUD.dismiss();
        }
    }

    public void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * MainActivity and BaseFragment-hosted screens all replace into this one container.
     */
    public int getFullContainerId() {
        return R.id.activity_fragment_full_container;
    }
}
