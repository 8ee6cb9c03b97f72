package com.quadazo.pecansquarelifeapp.app;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.quadazo.pecansquarelifeapp.service.GPSTracker;
import com.squareup.picasso.PicassoProvider;

/**
 * The application: creates the stored preferences and the shared location tracker at start.
 */
public class RanchLifeApplication extends Application {

    private static final String TAG = "RanchLifeApplication";

    /**
     * Set in onCreate, before any activity of the app is created.
     */
    private static RanchLifeApplication instance;

    /**
     * One tracker for the whole process, created once in onCreate.
     */
    public static GPSTracker gps;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // UserPreferences can only be created with a context from this package; every other
        // class then reaches it through UserPreferences.getInstance().
        UserPreferences.getInstance(this);
        // Picasso.get() takes its context from PicassoProvider, which the library's own manifest
        // declares; this build does not merge library manifests, so it is attached here.
        new PicassoProvider().attachInfo(this, null);
        gps = new GPSTracker(this);
    }

    public static RanchLifeApplication getInstance() {
        return instance;
    }

    /**
     * Records that a screen was shown. There is no analytics service, so it goes to the log.
     */
    public void trackScreen(Activity activity, String screenName) {
        // A null activity still logs the screen name, with empty parentheses after it.
        Log.i(TAG, "Screen: " + screenName + " (" + (activity != null ? activity.getClass().getSimpleName() : "") + ")");
    }
}
