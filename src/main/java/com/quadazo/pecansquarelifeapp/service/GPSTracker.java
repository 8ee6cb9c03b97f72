package com.quadazo.pecansquarelifeapp.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Device location from Android's LocationManager (GPS and network providers): the last known
 * location at once, then updates on the main looper. Created before the location permission may
 * be granted: canGetLocation(), and any getter while there is no fix, try to start listening again.
 */
public class GPSTracker implements LocationListener {

    /**
     * 10 000 ms: the listener is updated at most every 10 seconds.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 10;
    /**
     * An update also needs a move of at least 10 metres.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    protected final Context mContext;
    private final LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;
    private boolean listening = false;

    public GPSTracker(Context context) {
        this.mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The permission may still be missing here. Nothing registers then, and canGetLocation()
        // or a getter without a fix tries again.
        getLocation();
    }

    /**
     * Reads which providers are on and, when the permission is granted, registers for updates
     * once and takes the best last known location.
     */
    private void getLocation() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean permitted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Both a granted permission and at least one enabled provider are needed.
        canGetLocation = permitted && (isGPSEnabled || isNetworkEnabled);
        if (!canGetLocation) {
            return;
        }
        if (isNetworkEnabled) {
            // listening stops repeated calls from registering this listener again for the same
            // provider.
            if (!listening) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
            }
            takeIfBetter(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
        if (isGPSEnabled) {
            if (!listening) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
            }
            // GPS is read after network, and takeIfBetter keeps the newer of the two fixes
            // whichever comes first.
            takeIfBetter(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        listening = true;
    }

    // A last known location replaces the current one only when it is newer.
    private void takeIfBetter(Location candidate) {
        if (candidate != null && (location == null || candidate.getTime() > location.getTime())) {
            location = candidate;
        }
    }

    public boolean canGetLocation() {
        getLocation();
        return canGetLocation;
    }

    public double getLatitude() {
        if (location == null) {
            getLocation();
        }
        // Without any fix this returns 0.0. Callers can only tell that from a real position
        // through canGetLocation() or getAccuracy() returning 0.
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        if (location == null) {
            getLocation();
        }
        return location != null ? location.getLongitude() : 0.0;
    }

    /**
     * Accuracy of the current fix in metres, 0 without a fix.
     */
    public float getAccuracy() {
        if (location == null) {
            getLocation();
        }
        return location != null ? location.getAccuracy() : 0f;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Live updates always replace the fix, without the newer-time check takeIfBetter makes.
        this.location = location;
    }
}
