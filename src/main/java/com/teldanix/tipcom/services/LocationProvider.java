/*
 * Keeps the newest device location from the fused location service. The constructor builds a
 * high-accuracy request and an API client that uses this object for its callbacks. connect starts
 * the client, and onConnected takes the cached last location and then subscribes to updates. An
 * update replaces lastLocation only when it is newer, and updates stop once the kept fix is
 * accurate to under 200 metres; resumeUpdates subscribes again while the client is connected.
 */
package com.teldanix.tipcom.services;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    Context context;
    protected Location lastLocation;
    protected GoogleApiClient apiClient;
    protected LocationRequest locationRequest;

    public LocationProvider(Context context) {
        this.context = context;
        // A placeholder so getLocation never returns null; reset sets its time to 0, so any real
        // fix with a later time replaces it.
        lastLocation = new Location("None");
        lastLocation.reset();

        createLocationRequest();
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onLocationChanged(Location location) {
        // Comparing fix times stops an older fix that arrives late from replacing a newer one.
        if(location.getTime() > lastLocation.getTime()) {
            lastLocation = location;
        }

        // Checks the kept fix, not the incoming one: a kept accuracy of 150 m stops updates, while
        // 250 m keeps them running.
        if(lastLocation.getAccuracy() < 200) {
            removeLocationUpdates();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            Location thisLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            // The cached fix can be null when none exists yet; updates are still requested, unless
            // getLastLocation threw a SecurityException, which skips the request too.
            if (thisLocation != null && thisLocation.getTime() > lastLocation.getTime()) {
                lastLocation = thisLocation;
            }

            requestLocationUpdates();
        } catch(SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Asks for updates every 2 seconds but accepts them as often as every 1 second.
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    protected void requestLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } catch(SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the update listener. resumeUpdates adds it again.
     */
    protected void removeLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    public void connect() {
        apiClient.connect();
    }

    public void disconnect() {
        apiClient.disconnect();
    }

    public void resumeUpdates() {
        if(apiClient.isConnected()) {
            requestLocationUpdates();
        }
    }

    /**
     * Stops updates through removeLocationUpdates.
     */
    public void startLocationFetch() {
        removeLocationUpdates();
    }
}
