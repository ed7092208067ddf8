/*
 * Keeps navigation inside the WebView only for the backend host and turns each such load into a
 * POST. shouldOverrideUrlLoading opens any other host in an external app. Backend links go through
 * postWithParams, which shows a local error page when offline and otherwise posts locale, device,
 * user and purchase fields. postWithParams starts the activity's refresh indicator and
 * onPageFinished stops it. onReceivedError replaces a failed page with the same error page.
 */
package com.teldanix.tipcom.web;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldanix.tipcom.MainActivity;
import com.teldanix.tipcom.R;
import com.teldanix.tipcom.TipComApplication;
import com.teldanix.tipcom.UserRegistrar;
import com.teldanix.tipcom.services.DeviceInfo;
import com.teldanix.tipcom.services.PurchaseRecord;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TipWebViewClient extends WebViewClient {
    protected MainActivity activity;
    protected ConnectivityManager connectivityManager;

    public TipWebViewClient(MainActivity activity) {
        this.activity = activity;
        connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void postWithParams(WebView view, String url) {
        // The indicator starts before the connectivity check; the offline error page still
        // finishes loading, and onPageFinished stops it.
        activity.startRefreshing();

        // A null manager skips the check; any state other than CONNECTED, including CONNECTING,
        // gets the offline page.
        if(connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null || activeNetwork.getState() != NetworkInfo.State.CONNECTED) {
                view.loadData("<html><body>" +
                                "<h1>" + activity.getString(R.string.error_page_header) + "</h1>" +
                                "<p>" + activity.getString(R.string.error_page_description) + "</p>" +
                                "</body></html>",
                        "text/html", "utf-8"
                );
                return;
            }
        }

        ContentValues values = new ContentValues();
        values.put("lang", Locale.getDefault().getLanguage());
        values.put("timezone_id", TimeZone.getDefault().getID());
        values.put("device_id", DeviceInfo.getDeviceId(activity));
        values.put("user_id", UserRegistrar.getUserId(activity));
        values.put("platform", "Android");
        values.put("app_version", DeviceInfo.getAppVersion(activity));

        // Pairs are URL-encoded and joined with &, in the map's own iteration order, and the
        // trailing & is cut off, for example "lang=en&platform=Android".
        String postParams = "";

        if (values.size() > 0) {
            for (Map.Entry<String, Object> contentEntry : values.valueSet()) {
                String key = contentEntry.getKey();
                String value = contentEntry.getValue().toString();
                try {
                    postParams += key + "=" + URLEncoder.encode(value, "utf-8") + "&";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            postParams = postParams.substring(0, postParams.length() - 1);
        }

        // Each purchase adds bracketed keys; product "gold" adds
        // &purchases[gold][data]=…&purchases[gold][signature]=…, and two records with the same
        // productId repeat those keys.
        ArrayList<PurchaseRecord> sentPurchases = ((TipComApplication)activity.getApplication()).getPlayServices().getPurchases();

        for(int i = 0; i < sentPurchases.size(); i++) {
            PurchaseRecord record = sentPurchases.get(i);
            try {
                String productId = URLEncoder.encode(record.productId, "utf-8");
                String purchaseData = URLEncoder.encode(record.purchaseData, "utf-8");
                String signature = URLEncoder.encode(record.signature, "utf-8");

                postParams += "&purchases[" + productId + "][data]=" + purchaseData;
                postParams += "&purchases[" + productId + "][signature]=" + signature;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Every value is percent-encoded and the keys are plain ASCII, so the default charset used
        // by getBytes yields the same bytes.
        view.postUrl(url, postParams.getBytes());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);

        // The host must equal "backend.example" exactly, so subdomains also go to an external app.
        // Both branches return true, so the WebView never loads the URL itself.
        if (!"backend.example".equals(uri.getHost())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If no app can open the link, it is logged and the current page stays.
                e.printStackTrace();
            }
        } else {
            postWithParams(view, url);
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any reported load error swaps in the same static page as the offline case; errorCode and
        // description are not shown.
        view.loadData("<html><body>" +
                        "<h1>" + activity.getString(R.string.error_page_header) + "</h1>" +
                        "<p>" + activity.getString(R.string.error_page_description) + "</p>" +
                        "</body></html>",
                "text/html", "utf-8"
        );
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Any URL containing the substring noBack, in its path or query, triggers
        // activity.clearHistory.
        if(url.contains("noBack")) {
            activity.clearHistory();
        }
        // The page title is passed to activity.trackScreen before the refresh indicator stops.
        activity.trackScreen(view.getTitle());
        activity.stopRefreshing();
        super.onPageFinished(view, url);
    }

}
