package com.quadazo.pecansquarelifeapp.nordic;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the Bluetooth access flow (logs, snackbars, dates of the roles cache) and the
 * UUIDs of the door reader.
 */
public class BLEUtils {

    private static final String TAG = "BLEUtils";

    /** Service of the reader: the Nordic UART service. */
    public static final UUID READER_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** Characteristic the fob id is written to (the UART service's RX characteristic). */
    public static final UUID READER_FOB_ID_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    // Stored timestamps use this pattern; isDateNotOlderThanDays parses it back.
    private static final String SAVE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * For showing only: hh and a give a 12-hour clock with an AM/PM marker. Nothing here parses it
     * back.
     */
    private static final String DISPLAY_FORMAT = "MMM dd, yyyy hh:mm a";

    /** Set when the scan has reported its first reader; reset before each device dialog. */
    public static boolean deviceTrakcedOnce = false;

    public static void showLog(String message) {
        Log.d(TAG, message);
    }

    /** Records an event of the access flow in the log. */
    public static void trackEvent(String event) {
        Log.i(TAG, "Event: " + event);
    }

    public static void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * False both when the device has no adapter and when the adapter is off.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Switches the Bluetooth adapter on or off. Returns false when the device has no adapter.
     */
    public static boolean setBluetooth(Context context, boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        // If the adapter is already in the requested state there is nothing to do, and the call
        // reports true.
        if (enable && !adapter.isEnabled()) {
            // True means the switch has started. The adapter changes state later, so isEnabled can
            // still be false right after this returns.
            return adapter.enable();
        } else if (!enable && adapter.isEnabled()) {
            return adapter.disable();
        }
        return true;
    }

    public static String getCurrentDateTimeToSave() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
        // text parseable whatever the device locale is.
        return new SimpleDateFormat(SAVE_FORMAT, Locale.US).format(new Date());
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).format(new Date());
    }

    /**
     * True when the saved timestamp (from getCurrentDateTimeToSave) is less than the given number
     * of days old; false for an empty or unreadable one.
     */
    public static boolean isDateNotOlderThanDays(String savedTimeStamp, int days) {
        if (savedTimeStamp == null || savedTimeStamp.isEmpty()) {
            return false;
        }
        try {
            Date saved = new SimpleDateFormat(SAVE_FORMAT, Locale.US).parse(savedTimeStamp);
            // The limit is strict. For example, days = 7 allows less than 604,800,000 ms. A stamp
            // in the future gives a negative difference and counts as recent. Both the writer and
            // the parser use the device time zone.
            return System.currentTimeMillis() - saved.getTime() < TimeUnit.DAYS.toMillis(days);
        } catch (ParseException e) {
            return false;
        }
    }
}
