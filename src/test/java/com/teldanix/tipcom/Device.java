package com.teldanix.tipcom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.backend.BackendStandIn;
import stubs.store.BillingServiceStandIn;

/**
 * The device's part for tests and the start run: what Android and the outside world give the app
 * before it starts.
 */
public class Device {
    public static final String ANDROID_ID = "4f3c2b1a00e5d6c7";
    private static BackendStandIn backend;

    /** The backend stand-in, started once for this run on the HTTPS port the app's URLs name. */
    public static synchronized BackendStandIn backend() throws Exception {
        if (backend == null) {
            backend = new BackendStandIn(System.getProperty("stubs.keystore"), 443, 0);
        }
        return backend;
    }

    /**
     * Installs the store stand-in where the app binds its billing service, and starts the app
     * anew, so that it binds to it as it does on a device.
     */
    public static BillingServiceStandIn startAppWithStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn store = new BillingServiceStandIn(app, System.getProperty("stubs.keystore"));
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "stubs.store.BillingServiceStandIn"), store);
        prepare();
        app.onCreate();
        idleUntil(() -> true);
        return store;
    }

    /** A device id, and the permissions granted at install. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached in 10 s");
    }
}
