/*
 * Stand-in for Google Play services (location client), which needs the Google Play services app on
 * the device.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
