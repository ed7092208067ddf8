/*
 * Static helpers shared by the tests and the start run. prepare fixes the device id and grants
 * location, and backend starts one BackendStandIn for the whole run. startAppWith routes the
 * store's bind intent to a given binder and reruns Application.onCreate. awaitAsyncTasks and
 * idleUntil wait for background work while pumping the main looper. Call prepare before the app's
 * components are built, so they read the fixed ANDROID_ID.
 */
package com.teldanix.tipcom;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendStandIn;
import stubs.store.BillingServiceStandIn;

/**
 * The device's part for tests and the start run: what Android and the outside world give the app
 * before it starts.
 */
public class Device {
    /**
     * Written into Settings.Secure by prepare; tests compare backend records and posted bodies
     * against it.
     */
    public static final String ANDROID_ID = "4f3c2b1a00e5d6c7";
    private static BackendStandIn backend;

    /** The backend stand-in, started once for this run on the HTTPS port the app's URLs name. */
    public static synchronized BackendStandIn backend() throws Exception {
        if (backend == null) {
            // Started lazily under the class lock so that every caller shares one server; the
            // keystore path comes from the stubs.keystore system property.
            backend = new BackendStandIn(System.getProperty("stubs.keystore"), 443, 0);
        }
        return backend;
    }

    /** The store stand-in, with the store's signing key. */
    public static BillingServiceStandIn store() throws Exception {
        return new BillingServiceStandIn(RuntimeEnvironment.getApplication(), System.getProperty("stubs.keystore"));
    }

    /**
     * Installs a billing service where the app binds to the store's, and starts the app anew, so
     * that it binds to it and loads the owned subscriptions as it does on a device.
     */
    public static void startAppWith(IBinder billingService) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric returns billingService to a bind whose intent has this action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "stubs.store.BillingServiceStandIn"), billingService);
        // Run first so that the restarted app sees the fixed device id and the granted permission.
        prepare();
        app.onCreate();
        // Idling runs queued main-thread work such as the bind callback; awaitAsyncTasks then
        // waits for background tasks it started.
        shadowOf(Looper.getMainLooper()).idle();
        awaitAsyncTasks();
    }

    /** Waits until the AsyncTasks started so far have run: they run one after another. */
    public static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A countdown queued on SERIAL_EXECUTOR runs only after every task queued before it, so
        // the latch opens once those tasks are done.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The timeout result is not checked, so after 10 s the caller goes on and later assertions
        // report the failure.
        done.await(10, TimeUnit.SECONDS);
        // Idling afterwards runs the onPostExecute callbacks that the tasks posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device id, and the permissions granted at install. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked after each pass, so the condition is tested at least once; the
        // 10 ms sleep gives other threads time to progress.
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
