/*
 * Stand-in for Google Play services (location client), which needs the Google Play services app on
 * the device. High accuracy asks every enabled provider of the device; any other priority asks the
 * network provider alone.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;

    /**
     * Accepts negative values, unlike Play services, which throws IllegalArgumentException for
     * them.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
