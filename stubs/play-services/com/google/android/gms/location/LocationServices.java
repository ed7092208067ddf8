/*
 * Stand-in for Google Play services (location client), which needs the Google Play services app on
 * the device. The fused provider hands on to the device's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final Api API = new Api() {
        @Override
        protected void onDisconnect(GoogleApiClient client) {
            FusedLocationApi.removeAllLocationUpdates(client);
        }
    };
}
