/*
 * Stand-in for Google Play's in-app billing service (a billing service this program can't have).
 * It sells the items that a run gives it (addProduct) and keeps what each package owns until it
 * is consumed. Its purchase screen (PurchaseActivity) answers unpaid, as when the user cancels the
 * payment, unless a test's own call sets it to pay (setPaying); a paid purchase comes back signed
 * with the store's key, whose public half publicKey() gives.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {

    public static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ERROR = 6, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    private static final KeyPair KEYS = generateKeys();
    private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** purchaseToken to [purchase JSON, signature] */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static volatile boolean paying;

    public static void addProduct(String sku, String title, String price) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                    .put("price", price));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the purchase screen pays (true) or the user cancels (false, as it starts). */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** The store's public key, Base64 of its X.509 form. */
    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Play also supports "subs"; here every type other than "inapp" answers 3.
            return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku)) {
                    details.add(products.get(sku).toString());
                }
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            if (!products.containsKey(sku)) {
                return answer(ITEM_UNAVAILABLE);
            }
            synchronized (owned) {
                for (String[] purchase : owned.values()) {
                    if (purchase[0].contains("\"productId\":\"" + sku + "\"")) {
                        return answer(ITEM_ALREADY_OWNED);
                    }
                }
            }
            Bundle answer = answer(OK);
            // Play answers a PendingIntent under BUY_INTENT; this stub puts a plain Intent.
            answer.putParcelable("BUY_INTENT", new Intent(InAppBillingService.this, PurchaseActivity.class)
                    .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", payload));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (owned) {
                for (String[] purchase : owned.values()) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static Bundle answer(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    /** Pays for the sku when set to pay: the signed purchase, now owned; null when the user cancels. */
    static String[] pay(String packageName, String sku, String payload) throws Exception {
        if (!paying) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String[] purchase = {data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
        synchronized (owned) {
            owned.put(token, purchase);
        }
        return purchase;
    }

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
