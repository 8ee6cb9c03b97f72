/*
 * A small stand-in for Google Play services maps (com.google.android.gms:play-services-maps),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a GoogleMap, made by GoogleMap.addMarker from its MarkerOptions. */
public final class Marker {

    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; mapMarkers is the map's list of markers. */
    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    /** Takes the marker off its map. */
    public void remove() {
        mapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Stand-in only, for tests: the icon the marker was made with, or null for the default. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
