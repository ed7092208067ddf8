/*
 * Creates the single BillingManager in onCreate and hands it out through getPlayServices, so every
 * MainActivity instance shares the same one.
 */
package com.teldanix.tipcom;

import android.app.Application;

import com.teldanix.tipcom.services.BillingManager;

/**
 * Binds the store's billing service as soon as the app starts, so owned subscriptions are known
 * before the first page is posted.
 */
public class TipComApplication extends Application {
    protected BillingManager billingManager;

    @Override
    public void onCreate() {
        super.onCreate();
        billingManager = new BillingManager(this);
    }

    public BillingManager getPlayServices() {
        return billingManager;
    }
}
