/*
 * Runs BillingManager.loadPurchases on an AsyncTask background thread, which keeps the blocking
 * billing-service call off the main thread. doInBackground only forwards to loadInBackground, and
 * no result is delivered back.
 */
package com.teldanix.tipcom.services;

import android.os.AsyncTask;

public class LoadPurchasesTask extends AsyncTask<Void, Void, Void> {
    final BillingManager manager;

    protected LoadPurchasesTask(BillingManager billingmanager) {
        manager = billingmanager;
    }

    protected Void loadInBackground(Void params[]) {
        manager.loadPurchases();
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadInBackground(params);
    }
}
