/*
 * Stand-in for Google Play's purchase screen (a billing service this program can't have): it pays
 * for the item when InAppBillingService is set to pay, else the user cancels; it answers the
 * activity that launched it.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent();
        try {
            // Unlike Play, it shows nothing: it pays or cancels at once.
            String[] purchase = InAppBillingService.pay(request.getStringExtra("packageName"),
                    request.getStringExtra("sku"), request.getStringExtra("developerPayload"));
            if (purchase == null) {
                answer.putExtra("RESPONSE_CODE", InAppBillingService.USER_CANCELED);
                setResult(RESULT_CANCELED, answer);
            } else {
                answer.putExtra("RESPONSE_CODE", InAppBillingService.OK);
                answer.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
                answer.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
                setResult(RESULT_OK, answer);
            }
        } catch (Exception e) {
            answer.putExtra("RESPONSE_CODE", InAppBillingService.ERROR);
            setResult(RESULT_OK, answer);
        }
        finish();
    }
}
