/*
 * Sets up the WebView and the services the page relies on, then posts the start page. onCreate
 * wires the pull-to-refresh layout, a TipWebViewClient, a WebAppBridge exposed to JavaScript as
 * "Android", a LocationProvider and the application-wide BillingManager. The lifecycle callbacks
 * start and release location updates, and back presses walk the WebView's history before the
 * activity closes. The public methods give other classes reload, spinner, history, tracking and
 * location access.
 */
package com.teldanix.tipcom;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.teldanix.tipcom.gcm.gcmRegistrationIntentService;
import com.teldanix.tipcom.services.BillingManager;
import com.teldanix.tipcom.services.LocationProvider;
import com.teldanix.tipcom.web.TipWebViewClient;
import com.teldanix.tipcom.web.WebAppBridge;

/**
 * The app's one screen: the backend's site in a WebView, every page POSTed with the device's
 * parameters by TipWebViewClient.
 */
public class MainActivity extends AppCompatActivity {
    public static final String HOME_URL = "https://backend.example/";

    protected WebView webView;
    protected SwipeRefreshLayout refreshLayout;
    protected TipWebViewClient webViewClient;
    protected LocationProvider locationProvider;
    protected BillingManager billingManager;
    /**
     * Set by setCurrentUrl and used once by reloadPage; null means reload whatever page the
     * WebView shows.
     */
    protected String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPage();
            }
        });
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript must be on for pages to reach the bridge registered below, which they see as
        // window.Android.
        webView.getSettings().setJavaScriptEnabled(true);
        webViewClient = new TipWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        webView.addJavascriptInterface(new WebAppBridge(this, findViewById(R.id.root)), "Android");

        locationProvider = new LocationProvider(this);
        // The BillingManager belongs to the application and outlives this activity, so only the
        // current activity is handed to it here.
        billingManager = ((TipComApplication) getApplication()).getPlayServices();
        billingManager.setActivity(this);

        // Registration starts only on a fresh launch, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            startService(new Intent(this, gcmRegistrationIntentService.class));
        }
        // startParameter comes from a notification's content intent; without it the bare home page
        // is posted.
        String startParameter = getIntent().getStringExtra("startParameter");
        webViewClient.postWithParams(webView, startParameter == null ? HOME_URL : HOME_URL + startParameter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updates run from onStart to onStop, so location is only requested while the screen is
        // visible.
        locationProvider.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts updates that the provider dropped after an accurate fix.
        locationProvider.resumeUpdates();
    }

    @Override
    protected void onStop() {
        locationProvider.disconnect();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 9001 go to the billing manager; all others get the default
        // handling.
        if (requestCode == 9001) {
            billingManager.handlePurchaseResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history, and only with none left does the
        // activity finish.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tracking only writes to the log under the TIPCOM_TRACK tag.
     */
    public void trackEvent(String category, String action) {
        Log.i("TIPCOM_TRACK", "event " + category + "/" + action);
    }

    public void trackScreen(String name) {
        Log.i("TIPCOM_TRACK", "screen " + name);
    }

    /**
     * Returns a copy, so callers read the history without it changing under them.
     */
    public WebBackForwardList getHistory() {
        return webView.copyBackForwardList();
    }

    /**
     * The page that the next reloadPage posts, in place of the one shown.
     */
    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    public void reloadPage() {
        // A pending URL wins once and is then cleared, so a second pull-to-refresh reloads the
        // page shown.
        String url = currentUrl != null ? currentUrl : webView.getUrl();
        currentUrl = null;
        webViewClient.postWithParams(webView, url);
    }

    public void startRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    public void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    public Location getLocation() {
        return locationProvider.getLocation();
    }
}
