/*
 * A small stand-in for Google Play services maps (com.google.android.gms:play-services-maps),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

/**
 * A line drawn on the map. The app only names it in GoogleMap.OnPolylineClickListener and never
 * adds a line, so it has no members here.
 */
public final class Polyline {

    private Polyline() {
    }
}
