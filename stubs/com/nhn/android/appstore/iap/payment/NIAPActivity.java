/*
 * Stand-in for Naver's in-app purchase SDK (a billing service this program can't have): the
 * store's activity, whose requests answer through its callbacks on the main thread. It sells the
 * products that a run gives it (addProduct); a payment is cancelled by the user unless a test's
 * own call sets it to pay (setPaying). A paid payment comes back with its signature in the extra
 * value's JSON; a payment for a product the store doesn't sell fails with ERV010.
 */
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each store request itself by posting the callback to the main thread, with no payment
 * screen or store connection; addProduct and setPaying decide what it sells and whether a payment
 * goes through.
 */
public abstract class NIAPActivity extends Activity {

    private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private static volatile boolean paying;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String appCode;

    public static void addProduct(String productCode, String productName, int price) {
        try {
            products.put(productCode, new JSONObject().put("productCode", productCode)
                    .put("productName", productName).put("productPrice", price));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /**
     * iapKey is ignored; only appCode is kept, and it goes into the payment JSON.
     */
    protected void initialize(String appCode, String iapKey) {
        this.appCode = appCode;
    }

    protected void requestAllProductLicenses() {
        answer(new Runnable() {
            @Override
            public void run() {
                // Always an empty license list, whatever the user bought.
                onReceivedLicenses(new NIAPResult(NIAPResult.RequestType.LICENSES, "{\"licenses\":[]}", null));
            }
        });
    }

    protected void requestProductInfos(final ArrayList<String> productCodes) {
        answer(new Runnable() {
            @Override
            public void run() {
                JSONArray valid = new JSONArray();
                JSONArray invalid = new JSONArray();
                for (String code : productCodes) {
                    if (products.containsKey(code)) {
                        valid.put(products.get(code));
                    } else {
                        invalid.put(code);
                    }
                }
                String result = "{\"valid\":" + valid + ",\"invalid\":" + invalid + "}";
                onReceivedProductInfos(new NIAPResult(NIAPResult.RequestType.PRODUCT_INFOS, result, null));
            }
        });
    }

    protected void requestPayment(final String productCode, final int price, final String extraValue) {
        answer(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!products.containsKey(productCode)) {
                        onError(new NIAPResult(NIAPResult.RequestType.PAYMENT,
                                "{\"code\":\"ERV010\",\"message\":\"no such product: " + productCode + "\"}", extraValue));
                        return;
                    }
                    String result = new JSONObject().put("paymentSeq", UUID.randomUUID().toString())
                            .put("productCode", productCode).put("price", price).put("appCode", appCode)
                            .put("developerPayload", extraValue).put("paymentTime", System.currentTimeMillis()).toString();
                    // Unless setPaying(true) was called, every payment for a known product ends as
                    // cancelled, since no user is asked.
                    if (!paying) {
                        onPaymentCanceled(new NIAPResult(NIAPResult.RequestType.PAYMENT, result, extraValue));
                        return;
                    }
                    String extra = new JSONObject().put("signature", AppstoreSecurity.sign(result)).toString();
                    onPaymentCompleted(new NIAPResult(NIAPResult.RequestType.PAYMENT, result, extra));
                } catch (Exception e) {
                    onError(new NIAPResult(NIAPResult.RequestType.PAYMENT,
                            "{\"code\":\"ERS999\",\"message\":\"" + e + "\"}", extraValue));
                }
            }
        });
    }

    protected void requestReceipt(final String productCode) {
        answer(new Runnable() {
            @Override
            public void run() {
                // The receipt holds only the product code.
                onReceivedReceipt(new NIAPResult(NIAPResult.RequestType.RECEIPT,
                        "{\"productCode\":\"" + productCode + "\"}", null));
            }
        });
    }

    private void answer(Runnable callback) {
        handler.post(callback);
    }

    protected abstract void onPaymentCompleted(NIAPResult result);

    protected abstract void onReceivedProductInfos(NIAPResult result);

    protected abstract void onReceivedPaymentSeq(NIAPResult result);

    protected abstract void onReceivedReceipt(NIAPResult result);

    protected abstract void onPaymentCanceled(NIAPResult result);

    protected abstract void onReceivedLicenses(NIAPResult result);

    protected abstract void onError(NIAPResult result);
}
