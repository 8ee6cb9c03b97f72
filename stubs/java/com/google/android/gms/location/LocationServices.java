/*
 * A small stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** The location API a GoogleApiClient is built with, and the fused location provider. */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
