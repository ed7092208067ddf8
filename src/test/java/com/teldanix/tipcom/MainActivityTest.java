/*
 * Launches MainActivity in Robolectric and reads what its WebView posted through
 * PostRecordingWebView, the shadow extracted from the view. The tests cover the start post with
 * the device parameters and the registration service, a notification's startParameter, and the
 * offline error page. They also cover how TipWebViewClient routes backend and other links, back
 * navigation, the noBack marker that clears history, and load errors. Device.prepare runs first,
 * so device_id in the body equals Device.ANDROID_ID.
 */
package com.teldanix.tipcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldanix.tipcom.gcm.gcmRegistrationIntentService;
import com.teldanix.tipcom.services.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.prepare();
    }

    private static MainActivity launch(Intent intent) {
        // setup runs create, start and resume, so onCreate's post and onStart's location connect
        // have both happened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static PostRecordingWebView engine(MainActivity activity) {
        return Shadow.extract(activity.findViewById(R.id.webview));
    }

    @Test
    public void startPostsTheHomePageWithTheDeviceParameters() {
        // The launcher intent carries no startParameter, so the bare home URL is expected.
        MainActivity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        PostRecordingWebView engine = engine(activity);

        assertEquals("https://backend.example/", engine.lastPostUrl);
        assertTrue(engine.lastPostBody.contains("lang=" + Locale.getDefault().getLanguage()));
        // Slashes in the time zone id are URL-encoded, so Europe/Berlin appears as
        // Europe%2FBerlin.
        assertTrue(engine.lastPostBody.contains("timezone_id=" + TimeZone.getDefault().getID().replace("/", "%2F")));
        assertTrue(engine.lastPostBody.contains("device_id=" + Device.ANDROID_ID));
        assertTrue(engine.lastPostBody.contains("user_id=" + UserRegistrar.getUserId(app)));
        assertTrue(engine.lastPostBody.contains("platform=Android"));
        assertTrue(engine.lastPostBody.contains("app_version=" + DeviceInfo.getAppVersion(app)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(service ->
                new ComponentName(app, gcmRegistrationIntentService.class).equals(service.getComponent())));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // The spinner is on while the first page loads and goes off once the client's
        // onPageFinished runs.
        assertTrue(refresh.isRefreshing());
        shadowOf((WebView) activity.findViewById(R.id.webview)).getWebViewClient()
                .onPageFinished(activity.findViewById(R.id.webview), engine.lastPostUrl);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aNotificationChoosesThePageAndOfflineShowsTheErrorPage() {
        MainActivity chosen = launch(new Intent(app, MainActivity.class).putExtra("startParameter", "tips/today"));
        assertEquals("https://backend.example/tips/today", engine(chosen).lastPostUrl);

        // With no active network nothing is posted; an error page built from app strings is loaded
        // as data instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = launch(new Intent(app, MainActivity.class));
        assertNull(engine(offline).lastPostUrl);
        assertTrue(engine(offline).getLastLoadData().data.contains(app.getString(R.string.error_page_header)));
    }

    @Test
    public void browsingPostsBackendLinksAndHandsOtherHostsOut() {
        MainActivity activity = launch(new Intent(app, MainActivity.class));
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        PostRecordingWebView engine = engine(activity);

        // Backend links are taken over and posted again with the device parameters.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://backend.example/tips"));
        assertEquals("https://backend.example/tips", engine.lastPostUrl);
        assertTrue(engine.lastPostBody.contains("device_id=" + Device.ANDROID_ID));

        // Links to other hosts go out as an ACTION_VIEW intent and leave the WebView on its last
        // posted page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/news"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/news", outside.getDataString());
        assertEquals("https://backend.example/tips", engine.lastPostUrl);
        // With checkActivities on, starting an activity that no app handles fails; the client
        // still returns true without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nosuchapp://open"));

        // After the /tips post, back returns to the home page and the activity stays open.
        activity.onBackPressed();
        assertEquals("https://backend.example/", webView.getUrl());
        assertFalse(activity.isFinishing());

        // A page whose URL carries noBack clears the history when it finishes, so back would then
        // leave the app.
        client.shouldOverrideUrlLoading(webView, "https://backend.example/welcome?noBack");
        client.onPageFinished(webView, "https://backend.example/welcome?noBack");
        assertFalse(webView.canGoBack());

        // A load error replaces the page with the error page and its description text.
        client.onReceivedError(webView, -2, "host lookup", "https://backend.example/x");
        assertTrue(engine.getLastLoadData().data.contains(app.getString(R.string.error_page_description)));
    }
}
