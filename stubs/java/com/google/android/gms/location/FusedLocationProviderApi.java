/*
 * A small stand-in for Google Play services location (com.google.android.gms:play-services-location),
 * written for this app because the library needs the Play services host program, which is not
 * here; only the members the app calls. Locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fused locations taken from Android's LocationManager, GPS and network providers both. A request
 * gives the newest last known location of those providers at once (on the main looper), then each
 * location the providers report, until removeLocationUpdates or until the client disconnects.
 * The caller needs a location permission, as with LocationManager.
 */
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Updates> updatesByListener = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    FusedLocationProviderApi() {
    }

    /** A new request for a listener replaces its earlier one. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to LocationServices.API yet.");
        }
        removeLocationUpdates(client, listener);
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Updates updates = new Updates(client, locationManager, listener);
        updatesByListener.put(listener, updates);

        List<String> providers = locationManager.getAllProviders();
        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            if (!providers.contains(provider)) {
                continue;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
            // Only the request's interval is used here; the stub ignores its priority and fastest
            // interval, which the fused provider honours.
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, updates, Looper.getMainLooper());
        }
        if (lastKnown != null) {
            Location first = lastKnown;
            mainHandler.post(() -> updates.onLocationChanged(first));
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Updates updates = updatesByListener.remove(listener);
        if (updates != null) {
            updates.locationManager.removeUpdates(updates);
        }
    }

    /** Forwards the providers' locations to one listener while its request stands. */
    private class Updates implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager locationManager;
        final LocationListener listener;

        Updates(GoogleApiClient client, LocationManager locationManager, LocationListener listener) {
            this.client = client;
            this.locationManager = locationManager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (updatesByListener.get(listener) != this) {
                return;
            }
            if (!client.isConnected()) {
                removeLocationUpdates(client, listener);
                return;
            }
            listener.onLocationChanged(location);
        }
    }
}
