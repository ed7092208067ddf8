/*
 * Receives the binding callbacks for BillingManager, storing the billing interface when the
 * service connects and clearing it when the connection drops. Each connection also starts an
 * asynchronous purchase reload, so the purchase list is refreshed whenever the service comes up.
 */
package com.teldanix.tipcom.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {
    final BillingManager manager;

    BillingServiceConnection(BillingManager billingmanager) {
        manager = billingmanager;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder billingservice) {
        manager.billingService = IInAppBillingService.Stub.asInterface(billingservice);
        manager.queryPurchasesAsync();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname) {
        manager.billingService = null;
    }
}
