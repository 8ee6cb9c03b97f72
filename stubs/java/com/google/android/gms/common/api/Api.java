/*
 * A small stand-in for Google Play services base (com.google.android.gms:play-services-base),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. ConnectionResult is the real one, from
 * play-services-basement.
 */
package com.google.android.gms.common.api;

/** A Play services API that a GoogleApiClient is built with, such as LocationServices.API. */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
