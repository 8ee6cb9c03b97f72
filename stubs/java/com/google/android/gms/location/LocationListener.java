/*
 * A small stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

/** Receives the locations asked for with FusedLocationProviderApi.requestLocationUpdates. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
