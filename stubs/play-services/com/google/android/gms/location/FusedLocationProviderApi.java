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
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();
    private final Map<LocationListener, GoogleApiClient> owners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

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

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        List<String> providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? manager.getProviders(true) : Collections.singletonList(LocationManager.NETWORK_PROVIDER);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, request.interval, 0f, forwarder, Looper.getMainLooper());
        }
        forwarders.put(listener, forwarder);
        owners.put(listener, client);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        owners.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    synchronized void removeAllLocationUpdates(GoogleApiClient client) {
        Iterator<Map.Entry<LocationListener, GoogleApiClient>> entries = owners.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<LocationListener, GoogleApiClient> entry = entries.next();
            if (entry.getValue() == client) {
                locationManager(client).removeUpdates(forwarders.remove(entry.getKey()));
                entries.remove();
            }
        }
    }
}
