/*
 * Drives LocationProvider through Robolectric's location manager. connect registers a listener and
 * simulateLocation feeds fixes to it. The listener list shows whether updates are still requested.
 * The test expects the provider to keep the newest fix by time, to drop its request once a fix is
 * accurate, to register again on resumeUpdates and to unregister on disconnect.
 */
package com.teldanix.tipcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.teldanix.tipcom.services.LocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    /**
     * Elapsed-realtime counter shared by all fixes, so each fix is 3 s after the last; because it
     * is static, it carries over between tests.
     */
    private static long delivered;

    private static Location fix(long time, float accuracy, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        // Each fix reaches the device after the request's interval, whatever time it carries.
        delivered += 3000000000L;
        location.setElapsedRealtimeNanos(delivered);
        return location;
    }

    @Test
    public void keepsTheNewestFixAndStopsOnceAccurate() {
        Device.prepare();
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        LocationProvider provider = new LocationProvider(app);
        provider.connect();
        // Idling lets a connect that completes on the main looper register its request.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(device.getRequestLocationUpdateListeners().isEmpty());

        device.simulateLocation(fix(2000, 500, 48.1));
        // This fix carries the older time 1000, so latitude 48.1 from time 2000 stays although
        // 40.4 arrived last.
        device.simulateLocation(fix(1000, 500, 40.4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.1, provider.getLocation().getLatitude(), 1e-9);
        assertFalse(device.getRequestLocationUpdateListeners().isEmpty());

        // Accuracy 50, against 500 before, is fine enough for the provider to remove its listener.
        device.simulateLocation(fix(3000, 50, 52.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.5, provider.getLocation().getLatitude(), 1e-9);
        assertTrue(device.getRequestLocationUpdateListeners().isEmpty());

        provider.resumeUpdates();
        assertFalse(device.getRequestLocationUpdateListeners().isEmpty());
        provider.disconnect();
        assertTrue(device.getRequestLocationUpdateListeners().isEmpty());
    }
}
