/*
 * Stand-in for the store's buy screen, started through the BUY_INTENT of BillingServiceStandIn. It
 * ends cancelled unless the intent carries a purchase that a test recorded.
 */
package stubs.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra("INAPP_PURCHASE_DATA");
        if (data == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", getIntent().getStringExtra("INAPP_DATA_SIGNATURE")));
        }
        // Ends at once with no UI shown, where the real store waits for the user.
        finish();
    }
}
