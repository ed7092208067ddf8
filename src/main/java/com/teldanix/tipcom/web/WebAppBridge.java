/*
 * Exposes methods to page JavaScript through @JavascriptInterface. getLocality reverse-geocodes
 * the activity's current location into one JSON entry per requested locale. showSnack and
 * showToast display text from the page. startBuy passes a purchase request to the application's
 * play services. The activity and root view given at construction serve every call.
 */
package com.teldanix.tipcom.web;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.teldanix.tipcom.MainActivity;
import com.teldanix.tipcom.TipComApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppBridge {

    MainActivity activity;
    View view;

    public WebAppBridge(MainActivity activity, View rootView) {
        this.view = rootView;
        this.activity = activity;
    }

    @JavascriptInterface
    public String getLocality() {
        // The no-argument form asks for English only.
        return getLocality("en");
    }

    @JavascriptInterface
    public String getLocality(String locale_list) {
        // This is returned when location lookup or JSON building throws. Note that failure reports
        // QueryState as the number 0, while success reports the string "1".
        String output = "{\"QueryState\":0}";

        Location currentLocation;
        try {
            currentLocation = activity.getLocation();

            // Locale codes are separated by semicolons and each becomes a key; for example,
            // "en;de" yields {"en":{…},"de":{…},"QueryState":"1"}.
            String locale_arr[] = locale_list.split(";");

            JSONObject outputJson = new JSONObject();

            for (String locale : locale_arr) {
                // Without a Geocoder, each locale gets only raw coordinates. With one but no
                // address found, that locale's key is left out, yet QueryState is still set to
                // "1".
                if (Geocoder.isPresent()) {
                    Geocoder geocoder = new Geocoder(activity, new Locale(locale));
                    // getFromLocation can block on network I/O; JavaScript interface calls run on
                    // a WebView background thread, not the UI thread.
                    List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);

                    if (addresses != null && addresses.size() > 0) {
                        JSONObject addressjson = new JSONObject();
                        Address address = addresses.get(0);
                        addressjson.put("CountryCode", address.getCountryCode());
                        addressjson.put("CountryName", address.getCountryName());
                        addressjson.put("AdminArea", address.getAdminArea());
                        addressjson.put("SubAdminArea", address.getSubAdminArea());
                        addressjson.put("Locality", address.getLocality());
                        addressjson.put("SubLocality", address.getSubLocality());
                        addressjson.put("Latitude", address.getLatitude());
                        addressjson.put("Longitude", address.getLongitude());
                        outputJson.put(locale, addressjson);
                    }
                } else {
                    JSONObject latlngjson = new JSONObject();
                    latlngjson.put("Latitude", currentLocation.getLatitude());
                    latlngjson.put("Longitude", currentLocation.getLongitude());
                    outputJson.put(locale, latlngjson);
                }
                outputJson.put("QueryState", "1");
            }
            output = outputJson.toString();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    @JavascriptInterface
    public void showSnack(String message) {
        // The snackbar is anchored to the root view, and its "Action" button has a null listener.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * sku and userid are passed through unchanged to startSubscriptionPurchase.
     */
    @JavascriptInterface
    public void startBuy(String sku, String userid) {
        ((TipComApplication) activity.getApplication()).getPlayServices().startSubscriptionPurchase(sku, userid);
    }
}
