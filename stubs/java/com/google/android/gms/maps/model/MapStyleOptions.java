/*
 * A small stand-in for Google Play services maps (com.google.android.gms:play-services-maps),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

/** A map style as JSON text; GoogleMap.setMapStyle parses it. */
public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    /** Stand-in only: the style's JSON text, which GoogleMap.setMapStyle reads. */
    public String getJson() {
        return json;
    }
}
