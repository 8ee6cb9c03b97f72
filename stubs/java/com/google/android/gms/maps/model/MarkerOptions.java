/*
 * A small stand-in for Google Play services maps (com.google.android.gms:play-services-maps),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

/** What a marker is made from: GoogleMap.addMarker takes it. The setters chain. */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** The icon; without one the marker is the default marker. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Which point of the icon sits on the position, as fractions of its width and height. */
    public MarkerOptions anchor(float u, float v) {
        // Ignores the anchor, unlike the library, which places the icon by it.
        return this;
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

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
