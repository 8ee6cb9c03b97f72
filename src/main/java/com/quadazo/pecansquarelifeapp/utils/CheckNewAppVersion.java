/*
 * execute() starts a new thread that runs readListing(), a blocking request, and then posts the
 * Result to a main-looper Handler. The listener is read only when that post runs, so it should be
 * set before execute() and stay set until the result arrives. A Result keeps the activity so that
 * its store link can be opened later. isNewer() compares the listing's version with
 * BuildConfig.VERSION_NAME.
 */
package com.quadazo.pecansquarelifeapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.BuildConfig;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the latest version from the server's version listing (ApiClient.getBaseUrl() +
 * "app/version", {"version": "1.2", "url": store link}) off the main thread and reports on the
 * main thread whether it is newer than this build. A listing that cannot be read reports no new
 * version.
 */
public class CheckNewAppVersion {

    private static final String TAG = "CheckNewAppVersion";

    public interface ITaskComplete {
        void onTaskComplete(Result result);
    }

    /**
     * Holds the activity that openUpdateLink() uses to start the view intent.
     */
    public static class Result {
        private final Activity activity;
        private final boolean newVersion;
        private final String updateUrl;

        Result(Activity activity, boolean newVersion, String updateUrl) {
            this.activity = activity;
            this.newVersion = newVersion;
            this.updateUrl = updateUrl;
        }

        public boolean hasNewVersion() {
            return newVersion;
        }

        /**
         * Opens the listing's store link.
         */
        public void openUpdateLink() {
            // With no link, as after a failed read, this method does nothing.
            if (!TextUtils.isEmpty(updateUrl)) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
            }
        }
    }

    private final Activity activity;
    private ITaskComplete listener;

    public CheckNewAppVersion(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns this so that calls can be chained: new
     * CheckNewAppVersion(a).setOnTaskCompleteListener(l).execute().
     */
    public CheckNewAppVersion setOnTaskCompleteListener(ITaskComplete listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread and delivers its own Result.
        new Thread(() -> {
            Result result = readListing();
            mainHandler.post(() -> {
                // A null listener at this point means the result is dropped.
                if (listener != null) {
                    listener.onTaskComplete(result);
                }
            });
        }).start();
    }

    private Result readListing() {
        // A bare OkHttpClient is used, so this request carries no Authorization header from
        // ApiClient's interceptor.
        Request request = new Request.Builder().url(ApiClient.getBaseUrl() + "app/version").build();
        // Try-with-resources closes the response on every path, including a thrown exception.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                JsonObject listing = new Gson().fromJson(response.body().string(), JsonObject.class);
                // A listing without "version" makes get() return null, so this line throws, and
                // the catch turns that into "no new version".
                String latest = listing.get("version").getAsString();
                String url = listing.has("url") && !listing.get("url").isJsonNull() ? listing.get("url").getAsString() : null;
                return new Result(activity, isNewer(latest, BuildConfig.VERSION_NAME), url);
            }
        } catch (Exception e) {
            Log.w(TAG, "Version listing not read: " + e);
        }
        // Reached for a non-2xx status, a missing body, or any exception caught above.
        return new Result(activity, false, null);
    }

    /**
     * Compares dotted versions number by number: "1.10" is newer than "1.9", "1.0.1" newer than
     * "1.0", and "1.0" equals "1". Non-digits after a number are ignored ("2-beta" counts as 2).
     */
    static boolean isNewer(String latest, String current) {
        // The dot is escaped because split() takes a regex.
        String[] latestParts = latest.trim().split("\\.");
        String[] currentParts = current.trim().split("\\.");
        // The shorter version is padded with zeros: "1.0" against "1" compares 1=1 and then 0=0,
        // giving false.
        for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
            int latestNumber = i < latestParts.length ? number(latestParts[i]) : 0;
            int currentNumber = i < currentParts.length ? number(currentParts[i]) : 0;
            if (latestNumber != currentNumber) {
                // The first number that differs decides: "1.10" against "1.9" gives 10 > 9, so
                // true.
                return latestNumber > currentNumber;
            }
        }
        return false;
    }

    private static int number(String part) {
        // Removes everything from the first non-digit onward: "2-beta" becomes "2", and "beta"
        // becomes "", which counts as 0. A number outside the int range throws here, and
        // readListing catches it.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
