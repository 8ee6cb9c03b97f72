/*
 * A small stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

/** How often locations are wanted, and at what accuracy. */
public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60 * 60 * 1000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Ignored here, as is setPriority; the library keeps both.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
