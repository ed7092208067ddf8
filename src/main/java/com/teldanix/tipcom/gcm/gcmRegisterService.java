/*
 * When the instance ID token is refreshed, starts gcmRegistrationIntentService to fetch the new
 * token and send it to the backend.
 */
package com.teldanix.tipcom.gcm;

import android.content.Intent;

public class gcmRegisterService extends com.google.android.gms.iid.InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, gcmRegistrationIntentService.class);
        startService(intent);
    }
}
