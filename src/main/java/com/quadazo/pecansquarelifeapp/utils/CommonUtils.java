package com.quadazo.pecansquarelifeapp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by the screens: messages, keyboard, text size and date formats.
 */
public class CommonUtils {

    /**
     * Cleared by the gallery screens when they are left through the home button.
     */
    public static boolean notNeeded;

    /**
     * Sets the text size in dp scaled by the device font scale MainActivity recorded.
     */
    public static void setDynamicFontSize(TextView textView, int size) {
        // Size 14 with a deviceFontSize of 1.15 gives 16.1 dp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * MainActivity.deviceFontSize);
    }

    /**
     * Reformats a date or time text from one pattern to another, for example "14:30" from
     * "HH:mm" to "h:mm a" gives "2:30 PM". A value that does not match the input pattern is
     * returned as it is.
     */
    public static String getStringFormat(String value, String inputFormat, String outputFormat) {
        try {
            // New formats on each call, because SimpleDateFormat instances are not thread-safe.
            // The default locale decides the AM/PM text.
            SimpleDateFormat input = new SimpleDateFormat(inputFormat, Locale.getDefault());
            SimpleDateFormat output = new SimpleDateFormat(outputFormat, Locale.getDefault());
            // Only ParseException is caught, so an invalid pattern still throws
            // IllegalArgumentException.
            return output.format(input.parse(value));
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * Turns a place's "open_periods" object, {"monday":{"open":"08:00","close":"20:00"}, ...},
     * into a map from the day key to its closing time. A place without open periods gives an
     * empty map.
     */
    public static HashMap<String, String> getOpenCloseMap(JsonObject openPeriods) {
        HashMap<String, String> closeTimes = new HashMap<>();
        if (openPeriods == null) {
            return closeTimes;
        }
        for (Map.Entry<String, JsonElement> day : openPeriods.entrySet()) {
            // Days that are not objects or have no "close" are left out, and opening times are not
            // kept.
            if (day.getValue().isJsonObject() && day.getValue().getAsJsonObject().has("close")) {
                closeTimes.put(day.getKey(), day.getValue().getAsJsonObject().get("close").getAsString());
            }
        }
        return closeTimes;
    }

    public static void showToastDialog(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSuccessToastDialog(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same message as showToastDialog, posted to the main thread because the neighbour search
     * filter calls it from its worker thread.
     */
    public static void showToastDialogForNeighbor(String message, Context context) {
        // Posting even from the main thread shows the toast after the current work finishes.
        new Handler(Looper.getMainLooper()).post(() -> showToastDialog(message, context));
    }

    /**
     * Tells the user AR found nothing; OK puts the AR button back to its normal look.
     */
    public static void showAlertForAR(Activity activity, String title, String message, TextView arButton) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The dialog cannot be cancelled, so OK is the only way out and the button is
                    // reset every time the dialog closes.
                    arButton.setBackgroundResource(R.drawable.bg_button_smart_button);
                    dialog.dismiss();
                })
                .show();
    }

    public static void dismissKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a focused view there is no window token, and the keyboard is left as it is.
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard after a search from the given field and takes the focus off it.
     */
    public static void closeKeyboardOnSearch(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }
}
