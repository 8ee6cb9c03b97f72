/*
 * A small stand-in for Google Play services maps (com.google.android.gms:play-services-maps),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Nothing is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Makes the camera changes given to GoogleMap.moveCamera and animateCamera. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, null, 1f);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, null, -1f);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom, 0f);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, 0f);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, 0f);
    }
}
