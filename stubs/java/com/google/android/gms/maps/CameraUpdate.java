/*
 * A small stand-in for Google Play services maps (com.google.android.gms:play-services-maps),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Nothing is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A change of the camera, made by CameraUpdateFactory: a new target (or null to keep it), and
 * either a new zoom or a step added to the zoom.
 */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition camera) {
        LatLng newTarget = target != null ? target : camera.target;
        float newZoom = zoom != null ? zoom : camera.zoom + zoomBy;
        return new CameraPosition(newTarget, newZoom);
    }
}
