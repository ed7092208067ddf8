/*
 * Stand-in for Google Play services (common client), which needs the Google Play services app on
 * the device. An API that a GoogleApiClient is built with; it is told when that client disconnects.
 */
package com.google.android.gms.common.api;

/**
 * Not generic over options, unlike Play services' Api<O extends Api.ApiOptions>.
 */
public class Api {

    protected void onDisconnect(GoogleApiClient client) {
    }
}
