/*
 * A small stand-in for KProgressHUD (com.kaopiz:kprogresshud), written for this app because the
 * library is not served here; only the members the app calls.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A progress HUD: a dialog holding a spinner on a rounded box, dimming the screen behind it.
 * The setters return the HUD so they can be chained, as in the library.
 */
public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final GradientDrawable box;

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        box = new GradientDrawable();
        box.setCornerRadius(10 * density);
        box.setColor(Color.parseColor("#B0000000"));
        FrameLayout container = new FrameLayout(context);
        int padding = (int) (16 * density);
        container.setPadding(padding, padding, padding, padding);
        container.setBackground(box);
        container.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
    }

    /** Only the spinning style is used; the spinner is always indeterminate. */
    public KProgressHUD setStyle(Style style) {
        progressBar.setIndeterminate(true);
        return this;
    }

    /** The colour of the box behind the spinner, taken as a colour value as the library does. */
    public KProgressHUD setBackgroundColor(int color) {
        box.setColor(color);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        progressBar.setMax(maxProgress);
        return this;
    }

    /** Has no visible effect while the spinner is indeterminate, as in the library. */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /** How much the screen behind the HUD is dimmed, from 0 (not at all) to 1 (black). */
    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    /** The platform spinner turns at its own speed, so the requested speed is not applied. */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    /** Whether the back key closes the HUD. */
    public KProgressHUD setCancellable(boolean isCancellable) {
        dialog.setCancelable(isCancellable);
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
