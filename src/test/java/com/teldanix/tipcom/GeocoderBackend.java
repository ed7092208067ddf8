/*
 * A Robolectric shadow of Geocoder. The constructor keeps the locale, while isPresent and
 * getFromLocation read two static switches. Tests clear present or reachable to make the app see
 * no geocoder or a failing one. Because the switches are static, they keep their value between
 * tests unless a test resets them.
 */
package com.teldanix.tipcom;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the device's geocoding backend: it knows one place, Berlin, and names it in the
 * locale that the Geocoder was made with.
 */
@Implements(Geocoder.class)
public class GeocoderBackend {
    public static boolean present = true;
    public static boolean reachable = true;
    private Locale locale;

    @Implementation
    protected void __constructor__(Context context, Locale locale) {
        this.locale = locale;
    }

    @Implementation
    protected static boolean isPresent() {
        return present;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (!reachable) {
            throw new IOException("Service not Available");
        }
        // Points within 0.1 degrees of 52.52, 13.40 match: 52.60, 13.40 gets an address, while
        // 52.63 gets an empty list.
        if (Math.abs(latitude - 52.52) > 0.1 || Math.abs(longitude - 13.40) > 0.1) {
            return Collections.emptyList();
        }
        Address address = new Address(locale);
        address.setCountryCode("DE");
        // The JDK names the country in the Geocoder's locale, for example Germany in English or
        // Deutschland in German.
        address.setCountryName(new Locale("", "DE").getDisplayCountry(locale));
        address.setAdminArea("Berlin");
        address.setLocality("Berlin");
        // The queried coordinates are returned as they are, not the city's centre.
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return Collections.singletonList(address);
    }
}
