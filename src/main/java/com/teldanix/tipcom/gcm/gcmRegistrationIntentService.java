/*
 * Fetches the GCM token for the configured sender ID on the IntentService worker thread and posts
 * it to the backend as gcm_token. A non-SUCCESS state, unparseable JSON or any exception is only
 * logged, and nothing is retried.
 */
package com.teldanix.tipcom.gcm;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import com.teldanix.tipcom.R;
import com.teldanix.tipcom.services.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class gcmRegistrationIntentService extends IntentService {

    public gcmRegistrationIntentService() {
        // The string passed to super names the worker thread.
        super("TIPSTER_DEBUG");
    }

    private void registerToken(String token) {
        HttpClient httpClient = new HttpClient(getApplicationContext());
        ContentValues values = new ContentValues();
        values.put("gcm_token", token);
        // A null response is skipped without logging; otherwise the reply must be JSON with a
        // string state, and a missing state throws JSONException, which is logged below.
        String res = httpClient.request("https://backend.example/Utils/RegisterDeviceGcm.php", 2, values);
        if (res != null) {
            try {
                JSONObject obj = new JSONObject(res);
                String state = obj.getString("state");
                if (!state.equals("SUCCESS")) {
                    Log.d("TIPSTER_DEBUG", "GcmRegistration error");
                }
            } catch (JSONException e) {
                Log.d("TIPSTER_DEBUG", "JSON parsing error");
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(this);
            // getToken blocks on network I/O, so it runs here on the worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            registerToken(token);
        } catch (Exception e) {
            Log.d("TIPSTER_DEBUG", "Failed to complete token refresh", e);
        }
    }
}
