/*
 * A small stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Intent;

/**
 * The location settings states that the Play services settings dialog returns in its result
 * intent.
 */
public final class LocationSettingsStates {

    private LocationSettingsStates() {
    }

    /**
     * Returns the states carried by a settings dialog result, or null for an intent without them.
     * This stand-in never opens that dialog, so no intent carries them and the result is null.
     */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return null;
    }
}
