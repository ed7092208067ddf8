/*
 * Drives MainActivity's subscription flow end to end and checks what it tracks and what it posts
 * back to the page. Each test picks a billing service through Device.startAppWith and then calls
 * launch(), which fills the shared activity and engine fields. buy() plays the whole round trip.
 * The page's bridge call starts the buy intent sender with request code 9001. The store's buy
 * screen runs from the intent it started. Its result is fed back through onActivityResult, and the
 * test waits for the async work that follows. Results are read from the TIPCOM_TRACK log and from
 * the PostRecordingWebView's last POST.
 */
package com.teldanix.tipcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.teldanix.tipcom.services.PurchaseRecord;
import com.teldanix.tipcom.web.WebAppBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;

import stubs.store.BillingServiceStandIn;
import stubs.store.BuyScreen;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private MainActivity activity;
    private PostRecordingWebView engine;

    @Before
    public void setUp() throws Exception {
        // Every test needs Device's backend in place before MainActivity starts; the returned
        // handle is not needed here.
        Device.backend();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so tests call this only
        // after Device.startAppWith has chosen the billing service.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = Shadow.extract(activity.findViewById(R.id.webview));
    }

    /** The page's startBuy, then the store's buy screen as the device runs it; its result goes back to the app. */
    private void buy(String sku) throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        ((WebAppBridge) shadowOf(webView).getJavascriptInterface("Android")).startBuy(sku, UserRegistrar.getUserId(activity));
        // startBuy must have launched an IntentSender with request code 9001; if it launched none,
        // request is null and the next line throws.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(9001, request.requestCode);
        // The buy screen is the next activity started on the application; it is only created, and
        // the result it set during create is what goes back.
        Intent buyScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BuyScreen screen = Robolectric.buildActivity(BuyScreen.class, buyScreen).create().get();
        shadowOf(activity).callOnActivityResult(9001, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The result sets off verification and the page reload asynchronously, so assertions on
        // the POST only hold after this wait.
        Device.awaitAsyncTasks();
    }

    private static boolean tracked(String event) {
        // Matches the whole message, so "event Purchase/Success" counts but a message with extra
        // text does not; ShadowLog keeps every log of the test.
        return ShadowLog.getLogsForTag("TIPCOM_TRACK").stream().anyMatch(log -> log.msg.equals("event " + event));
    }

    @Test
    public void aPaidSubscriptionIsVerifiedAndGoesOutWithTheReloadedPage() throws Exception {
        BillingServiceStandIn store = Device.store();
        Device.startAppWith(store);
        launch();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://backend.example/subscribe?goBack");
        // A POST must already have happened by this point, from launch or from this navigation,
        // and it lists no purchases because the store holds none yet.
        assertFalse(engine.lastPostBody.contains("purchases["));

        // Recording the purchase first is what makes the buy screen succeed; the next test buys
        // without it and gets Purchase/Cancel.
        store.recordPurchase("subs", "tip_monthly");
        buy("tip_monthly");

        assertTrue(tracked("Purchase/Success"));
        assertEquals("https://backend.example/", engine.lastPostUrl);
        // After a verified buy the root URL is posted again, with the purchase's data and
        // signature as form fields keyed by SKU.
        assertTrue(engine.lastPostBody.contains("&purchases[tip_monthly][data]="));
        assertTrue(engine.lastPostBody.contains("&purchases[tip_monthly][signature]="));
    }

    @Test
    public void cancelledOrForgedPurchasesReloadNothing() throws Exception {
        BillingServiceStandIn store = Device.store();
        Device.startAppWith(store);
        launch();
        buy("tip_monthly");
        assertTrue(tracked("Purchase/Cancel"));

        // A separate store signs a real tip_monthly purchase; renaming the SKU in the data while
        // keeping the signature makes the signature no longer match its data.
        BillingServiceStandIn otherStore = Device.store();
        otherStore.recordPurchase("subs", "tip_monthly");
        Bundle owned = otherStore.getPurchases(3, activity.getPackageName(), "subs", null);
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0).replace("tip_monthly", "tip_yearly"))
                .putExtra("INAPP_DATA_SIGNATURE", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
        // Cleared so that assertNull below proves the forged result caused no new POST.
        engine.lastPostBody = null;
        shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK, forged);
        Device.awaitAsyncTasks();
        assertTrue(tracked("Purchase/Verification error"));
        assertNull(engine.lastPostBody);
    }

    @Test
    public void aRefusedBuyStartsNothingAndIncompleteListsAddNoPurchase() throws Exception {
        final Bundle refused = new Bundle();
        // Any non-zero RESPONSE_CODE from getBuyIntent means no buy intent is given to the app.
        refused.putInt("RESPONSE_CODE", 7);
        final Bundle incomplete = new Bundle();
        incomplete.putInt("RESPONSE_CODE", 0);
        // A data list with one entry and no signature list at all; the app must add no purchase
        // from it.
        incomplete.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList("{}")));
        Device.startAppWith(new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                return refused;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                return incomplete;
            }
        });
        launch();
        // These are the purchases the app read from getPurchases at startup.
        ArrayList<PurchaseRecord> purchases = ((TipComApplication) activity.getApplication()).getPlayServices().getPurchases();
        assertTrue(purchases.isEmpty());

        WebView webView = activity.findViewById(R.id.webview);
        ((WebAppBridge) shadowOf(webView).getJavascriptInterface("Android")).startBuy("tip_monthly", "u1");
        // The refused bundle must stop startBuy before any intent sender is launched.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
