/*
 * Stand-in for the store's in-app billing service (API 3, IInAppBillingService), which can't be had
 * here. It answers unpaid: no purchases, and a buy screen (BuyScreen) that ends cancelled. Only a
 * test's own call to recordPurchase makes an item owned; then getPurchases lists it and the buy
 * screen's result carries it, signed with SHA1withRSA by the store's key ("store" in
 * target/stubs.p12), whose public half the backend stand-in checks.
 */
package stubs.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final PrivateKey storeKey;
    private final List<String[]> owned = new ArrayList<>();

    public BillingServiceStandIn(Context context, String keystorePath) throws IOException, GeneralSecurityException {
        this.context = context;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keys.load(in, "stubs-pass".toCharArray());
        }
        storeKey = (PrivateKey) keys.getKey("store", "stubs-pass".toCharArray());
    }

    /** A test's own purchase of sku: from now on the item is owned by this device's account. */
    public synchronized void recordPurchase(String type, String sku) throws JSONException, GeneralSecurityException {
        String data = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString())
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(storeKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        owned.add(new String[]{type, sku, data, Base64.getEncoder().encodeToString(signer.sign())});
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyScreen = new Intent(context, BuyScreen.class);
        for (String[] purchase : owned) {
            if (purchase[0].equals(type) && purchase[1].equals(sku)) {
                buyScreen.putExtra("INAPP_PURCHASE_DATA", purchase[2]);
                buyScreen.putExtra("INAPP_DATA_SIGNATURE", purchase[3]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                items.add(purchase[1]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }
}
