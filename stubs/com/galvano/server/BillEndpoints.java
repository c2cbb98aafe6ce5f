package com.galvano.server;

import com.android.vending.billing.InAppBillingService;
import com.galvano.server.PlatformServer.ApiError;
import com.galvano.server.PlatformServer.Endpoint;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server stand-in's bill server (part of {@link PlatformServer}): each market's info for the
 * game (its store keys, encoded with the client secret), payment tokens (payment keys), the
 * receipts of payments, and the restore of the payments whose receipt never came (an error when
 * there are none).
 */
class BillEndpoints {

    static final int GOOGLE = 1, TSTORE = 2, NSTORE = 3;
    static final int UNKNOWN_MARKET = -301, UNKNOWN_PAYMENT = -302, NO_CLIENT = -303, NOTHING_TO_RESTORE = -304;

    /** The game as its stores know it. */
    static final String PACKAGE_NAME = "com.galvano.animal", TSTORE_APP_ID = "OA00700001", TSTORE_API_VERSION = "13",
            NSTORE_APP_CODE = "NAPP0007", NSTORE_IAP_KEY = "naver-iap-key-0007";

    private static final String KEY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SecureRandom random = new SecureRandom();
    /** payment key to its userkey */
    private final Map<String, String> payments = new HashMap<String, String>();
    /** payment keys whose receipt has not come, by userkey */
    private final Map<String, List<String>> pending = new HashMap<String, List<String>>();
    /** payment key to the receipt saved for it */
    private final Map<String, Map<String, String>> receipts = new LinkedHashMap<String, Map<String, String>>();

    void register(PlatformServer server) {
        server.route("/bill/marketinfo", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                return new JSONObject().put("market_info", marketInfo(secret(params), params.get("market_code")));
            }
        });
        server.route("/bill/payment/token", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                secret(params);
                String paymentKey = paymentKey();
                payments.put(paymentKey, params.get("userkey"));
                pendingOf(params.get("userkey")).add(paymentKey);
                return new JSONObject().put("payment_key", paymentKey);
            }
        });
        server.route("/bill/receipt", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                secret(params);
                String paymentKey = params.get("payment_key");
                String userkey = payments.get(paymentKey);
                if (userkey == null || !userkey.equals(params.get("userkey"))) {
                    throw new ApiError(404, UNKNOWN_PAYMENT, "UNKNOWN_PAYMENT", "no payment " + paymentKey);
                }
                pendingOf(userkey).remove(paymentKey);
                receipts.put(paymentKey, new HashMap<String, String>(params));
                return new JSONObject().put("payment_key", paymentKey).put("product_id", params.get("product_id"));
            }
        });
        server.route("/bill/payment/restore", new Endpoint() {
            @Override
            public JSONObject answer(Map<String, String> params) throws ApiError, JSONException {
                secret(params);
                // the SDK reads only a list that holds keys: with none, the answer is an error
                if (pendingOf(params.get("userkey")).isEmpty()) {
                    throw new ApiError(404, NOTHING_TO_RESTORE, "NOTHING_TO_RESTORE", "no failed payment to restore");
                }
                return new JSONObject().put("payment_key", new JSONArray(pendingOf(params.get("userkey"))));
            }
        });
    }

    /** The receipt saved for a payment key, or null. */
    Map<String, String> receipt(String paymentKey) {
        return receipts.get(paymentKey);
    }

    private JSONObject marketInfo(String secret, String marketCode) throws ApiError, JSONException {
        if (String.valueOf(GOOGLE).equals(marketCode)) {
            return new JSONObject().put("public_key", encode(InAppBillingService.publicKey(), secret))
                    .put("package_name", encode(PACKAGE_NAME, secret));
        } else if (String.valueOf(TSTORE).equals(marketCode)) {
            return new JSONObject().put("appid", encode(TSTORE_APP_ID, secret))
                    .put("api_version", encode(TSTORE_API_VERSION, secret));
        } else if (String.valueOf(NSTORE).equals(marketCode)) {
            return new JSONObject().put("appCode", encode(NSTORE_APP_CODE, secret))
                    .put("iapKey", encode(NSTORE_IAP_KEY, secret))
                    .put("publicKey", encode(AppstoreSecurity.publicKey(), secret));
        }
        throw new ApiError(400, UNKNOWN_MARKET, "UNKNOWN_MARKET", "market_code " + marketCode);
    }

    /** The text XORed with the secret, repeated, then Base64: as the SDK's CryptUtil decodes it. */
    static String encode(String text, String secret) {
        byte[] data = text.getBytes(UTF8);
        byte[] key = secret.getBytes(UTF8);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return Base64.getEncoder().encodeToString(data);
    }

    private static String secret(Map<String, String> params) throws ApiError {
        String secret = params.get("client_secret");
        if (secret == null || secret.length() == 0) {
            throw new ApiError(403, NO_CLIENT, "NO_CLIENT", "no client_secret");
        }
        return secret;
    }

    private List<String> pendingOf(String userkey) {
        List<String> keys = pending.get(userkey);
        if (keys == null) {
            keys = new ArrayList<String>();
            pending.put(userkey, keys);
        }
        return keys;
    }

    private String paymentKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            key.append(KEY_CHARACTERS.charAt(random.nextInt(KEY_CHARACTERS.length())));
        }
        return key.toString();
    }
}
