/*
 * Binds the in-app billing service when constructed and wraps its subscription calls for the app.
 * BillingServiceConnection fills billingService once the bind completes and then calls
 * queryPurchasesAsync, which runs loadPurchases through LoadPurchasesTask to refill the shared
 * purchases list. A purchase starts with startSubscriptionPurchase, which opens the buy screen
 * from the activity; the activity passes the outcome into handlePurchaseResult, which gives the
 * returned data to VerifyPurchaseTask for server checking. setActivity must be called before
 * either purchase method, because both use activity without a null check.
 */
package com.teldanix.tipcom.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.teldanix.tipcom.MainActivity;
import com.teldanix.tipcom.TipComApplication;

import java.util.ArrayList;

public class BillingManager {
    /**
     * Null until BillingServiceConnection sets it, and null again after the service disconnects.
     */
    protected IInAppBillingService billingService;
    protected TipComApplication application;
    protected MainActivity activity;
    /**
     * Created as a field initialiser so it exists before the constructor passes it to bindService.
     */
    protected ServiceConnection serviceConnection = new BillingServiceConnection(this);
    /**
     * loadPurchases clears and refills this same list, so a list obtained from getPurchases shows
     * later refreshes.
     */
    protected ArrayList<PurchaseRecord> purchases;

    public BillingManager(TipComApplication app) {
        application = app;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The bind completes asynchronously, so billingService is still null when the constructor
        // returns.
        application.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        purchases = new ArrayList<>();
    }

    public void disconnect() {
        // Unbinds only while a service reference is held; after onServiceDisconnected clears it,
        // no unbind is made.
        if(billingService != null) {
            application.unbindService(serviceConnection);
        }
    }

    public void handlePurchaseResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A missing RESPONSE_CODE extra defaults to 0 and so takes the same path as a success
            // code.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (responseCode == 0) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // Verification runs on a background thread, and its outcome reaches the activity
                // in VerifyPurchaseTask.onPostExecute.
                VerifyPurchaseTask verifyTask = new VerifyPurchaseTask(BillingManager.this);
                verifyTask.execute(purchaseData, dataSignature);
            }
        } else {
            // Any result code other than RESULT_OK is tracked as a cancel, while RESULT_OK with a
            // nonzero response code is neither verified nor tracked.
            activity.trackEvent("Purchase", "Cancel");
        }
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Needs a bound service and a set activity; a null bundle or a nonzero response code ends
     * without any message.
     */
    public void startSubscriptionPurchase(String itemId, String payload) {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(3, application.getPackageName(), itemId, "subs", payload);
            if(buyIntentBundle != null) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                if (responseCode == 0) {
                    IntentSender intentSender = pendingIntent.getIntentSender();
                    if (intentSender != null) {
                        // The buy screen's result is delivered to the activity, not to this class.
                        activity.startIntentSenderForResult(intentSender, 9001, new Intent(), 0, 0, 0);
                    } else {
                        Log.d("SAMPLEAPP", "Purchase IntentSemder failure");
                    }
                }
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<PurchaseRecord> getPurchases() {
        return purchases;
    }

    protected void loadPurchases() {
        try {
            Bundle ownedItemsBundle = billingService.getPurchases(3, application.getPackageName(), "subs", null);
            // A null bundle raises a NullPointerException that is caught below, so purchases keep
            // their previous contents.
            if(ownedItemsBundle.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> ownedItemsList = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> inAppPurchaseDataList = ownedItemsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItemsBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if(inAppPurchaseDataList != null) {
                    // The list is cleared only when a data list came back, so an error response
                    // leaves the last known purchases in place.
                    purchases.clear();
                    for (int i = 0; i < inAppPurchaseDataList.size(); ++i) {
                        // The three lists are read at the same index i; if the signature or item
                        // list is absent, nothing is added and purchases stay empty after the
                        // clear.
                        if(signatureList != null && ownedItemsList != null) {
                            PurchaseRecord purchaseRecord = new PurchaseRecord();
                            purchaseRecord.purchaseData = inAppPurchaseDataList.get(i);
                            purchaseRecord.signature = signatureList.get(i);
                            purchaseRecord.productId = ownedItemsList.get(i);
                            purchases.add(purchaseRecord);
                        }
                    }
                }
            }
        } catch(RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void queryPurchasesAsync() {
        LoadPurchasesTask loadTask = new LoadPurchasesTask(this);
        loadTask.execute();
    }
}
