/*
 * Tests the "Android" JavaScript interface of MainActivity's WebView. setUp gives the device a
 * last-known GPS fix in Berlin, launches the activity and waits until that fix has reached it. The
 * tests then read getLocality's JSON or watch the snack and toast. GeocoderBackend's static
 * present and reachable flags choose getLocality's path, and tearDown restores them for the next
 * test.
 */
package com.teldanix.tipcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldanix.tipcom.web.WebAppBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {
    private MainActivity activity;
    private WebAppBridge bridge;

    @Before
    public void setUp() throws Exception {
        Device.prepare();
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        // A current time makes this fix the newest one, which is the fix getLastLocation returns.
        berlin.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The location arrives only after the client's connect callback runs on the main looper,
        // so without this wait getLocality could run before there is a fix.
        Device.idleUntil(() -> activity.getLocation().getLatitude() != 0);
        bridge = (WebAppBridge) shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        // The flags are static and outlive the test, so they are reset here even when a test fails
        // halfway.
        GeocoderBackend.present = true;
        GeocoderBackend.reachable = true;
    }

    @Test
    public void getLocalityNamesTheDevicesPlaceInEachLocale() throws Exception {
        // Locales are separated by ";": "en;de" gives one object per locale plus QueryState "1"
        // when the geocoder answers.
        JSONObject both = new JSONObject(bridge.getLocality("en;de"));
        assertEquals("Germany", both.getJSONObject("en").getString("CountryName"));
        assertEquals("Deutschland", both.getJSONObject("de").getString("CountryName"));
        assertEquals("Berlin", both.getJSONObject("de").getString("Locality"));
        assertEquals("1", both.getString("QueryState"));
        // With no argument the answer still holds an "en" object.
        assertEquals("Germany", new JSONObject(bridge.getLocality()).getJSONObject("en").getString("CountryName"));

        GeocoderBackend.reachable = false;
        // An unreachable geocoder gives QueryState 0 and no locale objects at all.
        assertEquals("{\"QueryState\":0}", bridge.getLocality("en"));

        // reachable is still false here, so this checks the no-geocoder path: raw coordinates
        // under the locale, with no place names.
        GeocoderBackend.present = false;
        JSONObject raw = new JSONObject(bridge.getLocality("en")).getJSONObject("en");
        assertEquals(52.52, raw.getDouble("Latitude"), 1e-9);
        assertEquals(13.40, raw.getDouble("Longitude"), 1e-9);
        assertFalse(raw.has("CountryName"));
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the string exactly;
     * contentEquals compares the text even when it is a styled CharSequence.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void snackAndToastShowTheirText() throws Exception {
        bridge.showSnack("Tip saved");
        // The snackbar is added to the window asynchronously, hence the wait instead of a direct
        // check.
        Device.idleUntil(() -> shows(activity.getWindow().getDecorView(), "Tip saved"));

        bridge.showToast("Welcome back");
        // ShadowToast records the toast as it is shown, so no wait is needed.
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }
}
