/*
 * Stand-in for Google Play services (fused location provider), which needs the Google Play services
 * app on the device. Fixes come from the device's LocationManager, which also throws the
 * SecurityException when the location permission is missing.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    /** Hands the device's fixes on to one listener, for the client that asked for them. */
    private static class Forwarder implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationListener listener;

        Forwarder(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Does not check that the client is connected, unlike Play services, which throws
     * IllegalStateException then; it returns the newest fix of any enabled provider, not a fused
     * one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    /**
     * Returns nothing where Play services returns a PendingResult<Status>, ignores
     * fastestInterval, and skips the connected-client check the real API makes.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        List<String> providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? manager.getProviders(true) : Collections.singletonList(LocationManager.NETWORK_PROVIDER);
        Forwarder forwarder = new Forwarder(client, listener);
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, request.interval, 0f, forwarder, Looper.getMainLooper());
        }
        forwarders.put(listener, forwarder);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    synchronized void removeAllLocationUpdates(GoogleApiClient client) {
        Iterator<Forwarder> all = forwarders.values().iterator();
        while (all.hasNext()) {
            Forwarder forwarder = all.next();
            if (forwarder.client == client) {
                locationManager(client).removeUpdates(forwarder);
                all.remove();
            }
        }
    }
}
