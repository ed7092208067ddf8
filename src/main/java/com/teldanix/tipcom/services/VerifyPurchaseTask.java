/*
 * Checks a completed purchase with a remote endpoint on a background thread and then updates the
 * web-based UI. doInBackground posts the purchase data and the URL-encoded signature through
 * HttpClient and reads the JSON reply. Only state "SUCCESS" with result true counts as verified,
 * and in that case loadPurchases refreshes the purchase list on the same thread. onPostExecute
 * then tracks the outcome on the activity and, on success, reloads the page.
 */
package com.teldanix.tipcom.services;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebBackForwardList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPurchaseTask extends AsyncTask<String, Void, Boolean> {
    final BillingManager manager;

    protected VerifyPurchaseTask(BillingManager billingmanager) {
        manager = billingmanager;
    }

    protected Boolean verifyPurchase(String purchaseParams[]) {
        String signature = purchaseParams[1];
        try {
            // HttpClient joins values into the body as they are, so the signature is encoded here;
            // if encoding throws, the raw signature is sent.
            signature = URLEncoder.encode(purchaseParams[1], "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpClient httpClient = new HttpClient(manager.application);
        ContentValues params = new ContentValues();
        params.put("purchase_data", purchaseParams[0]);
        params.put("purchase_signature", signature);

        String result = httpClient.request("https://api.sampleapp.example/Utils/VerifyPurchase.php", 2, params);
        // A null result means the request failed inside HttpClient, and it counts as unverified.
        if(result != null) {
            try {
                JSONObject responseObject = new JSONObject(result);
                String state = responseObject.getString("state");
                if(state.equals("SUCCESS")) {
                    boolean serverVerifyResult = responseObject.getBoolean("result");
                    if(serverVerifyResult) {
                        manager.loadPurchases();
                        return true;
                    } else {
                        Log.d("SAMPLECO_DEBUG", "Purchase signature mismatch");
                    }
                } else {
                    // A state other than SUCCESS is read as carrying a message; a missing message
                    // throws JSONException, which the catch below handles.
                    Log.d("SAMPLECO_DEBUG", responseObject.getString("message"));
                }
            } catch (JSONException e) {
                Log.d("SAMPLECO_DEBUG", "JSON parsing error");
            }
        }

        return false;
    }

    protected void showVerificationResult(Boolean showResultSuccess) {
        manager.activity.trackEvent("Purchase", showResultSuccess == true ? "Success" : "Verification error");
        if(showResultSuccess == true) {
            WebBackForwardList history = manager.activity.getHistory();
            // When the current history entry's URL contains "goBack", the previous entry's URL is
            // set, so the reload shows the page before it.
            if (history.getItemAtIndex(history.getCurrentIndex()).getUrl().contains("goBack")) {
                String backUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                manager.activity.setCurrentUrl(backUrl);
            }
            manager.activity.reloadPage();
        }
    }

    @Override
    protected Boolean doInBackground(String... objects) {
        return verifyPurchase(objects);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showVerificationResult(result);
    }
}
