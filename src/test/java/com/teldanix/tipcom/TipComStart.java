/*
 * Asserts nothing; it runs the app's startup against Device's backend and store and reports the
 * result. Services queued during launch are run by hand, because Robolectric only records started
 * services and does not run them.
 */
package com.teldanix.tipcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendStandIn;

/**
 * Starts TipCom as a device would (mvn test -Dtest=TipComStart): the backend and store stand-ins
 * in place, the app started, MainActivity launched from the launcher intent and the services it
 * starts run. Prints what the WebView was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TipComStart {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = Device.backend();
        Device.startAppWith(Device.store());
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Drains every queued service start. Each one with an explicit component is handled by
        // gcmRegistrationIntentService, whatever that component names; implicit intents are
        // skipped.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getComponent() != null) {
                Robolectric.buildIntentService(com.teldanix.tipcom.gcm.gcmRegistrationIntentService.class, service).handleIntent();
            }
        }
        PostRecordingWebView engine = org.robolectric.shadow.api.Shadow.extract(activity.findViewById(R.id.webview));
        // tokenFor gives null when registration never reached the backend.
        System.out.println("TipCom POSTed " + engine.lastPostUrl + "\n  body: " + engine.lastPostBody
                + "\n  push token held by the backend for this device: " + backend.tokenFor(Device.ANDROID_ID));
    }
}
