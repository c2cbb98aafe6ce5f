/*
 * Runs a process-wide singleton that joins a GalvanoIabHelper to the billing server. startService
 * creates the helper, fetches and decrypts market-specific keys, then starts helper setup. buyItem
 * first asks the server for a payment key and only then launches the helper's purchase flow with
 * that key attached, while requestSaveReceipt and retryPurchaseItem post a finished purchase back
 * to the server. Each server call builds a request with the client secret, runs it through
 * JSONRequestRunner and hands a success/failure event pair plus a GalvanoEventReceiver to
 * GalvanoResponseHandler. The helper, user key and decrypted keys are shared fields, so
 * startService must run before any helper-backed method, or mIabHelper is still null.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.http.RequestRunner;
import com.galvano.android.utils.CryptUtil;
import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.android.utils.Logger;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoResponseHandler;
import com.galvano.platform.GalvanoService;
import com.galvano.platform.billing.GalvanoIabHelper.OnConsumeMultiFinishedListener;
import com.galvano.platform.billing.GalvanoIabHelper.OnIabPurchaseFinishedListener;
import com.galvano.platform.billing.GalvanoIabHelper.OnIabSetupFinishedListener;
import com.galvano.platform.billing.GalvanoIabHelper.OnQueryInventoryFinishedListener;
import com.galvano.platform.billing.GalvanoIabHelper.OnRestoreItemsFinishedListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GalvanoIabService implements GalvanoService {

    /**
     * Prefix for the log lines that build their message with TAG; other lines write the same text
     * inline.
     */
    private static final String TAG = "[GalvanoIabService]";

    /**
     * Form parameter name for the user key, sent by the token, receipt, restore and game-item
     * requests.
     */
    private static final String USERKEY_PARAMETER_KEY = "userkey";

    /**
     * Form parameter name for Galvano.getClientSecret(), added to every request this class builds.
     */
    private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";

    /**
     * Created once by the first startService call and reused afterwards; every helper-backed
     * method dereferences it without a null check.
     */
    private GalvanoIabHelper mIabHelper;

    /**
     * In-memory purchase list, created by startService or lazily by savePurchaseList; stays null
     * until one of them runs.
     */
    private ArrayList<IabPurchase> billPurchases;

    /**
     * Filled only when the market code is 1, from market_info's public_key, then replaced by its
     * decrypted form.
     */
    private String gPublicKey;

    private String gPackageName;

    /**
     * Filled only when the market code is 2, from market_info's appid and api_version, then
     * decrypted.
     */
    private String tAppId;

    private String tApiVersion;

    /**
     * Filled only when the market code is 3, from market_info's appCode, iapKey and publicKey,
     * then decrypted.
     */
    private String nAppCode;

    private String nIapKey;

    private String nPublicKey;

    /**
     * User key sent with token, restore and receipt requests made from buyItem, restoreItems and
     * retryPurchaseItem; set by startService and by every market-info request.
     */
    private String mUserKey;

    /**
     * The instance is built when GalvanoIabHolder is first initialized, which the JVM does once,
     * on the first call here.
     */
    public static GalvanoIabService getInstance() {
        return GalvanoIabHolder.instance;
    }

    /**
     * Only logs; server results reach callers through the receivers passed to each request, not
     * through this method.
     */
    @Override
    public void receiveEvent(GalvanoEvent event, JSONObject response) {
        Logger.d("[GalvanoIabService]receiveEvent event = %s, response = %s", event.name(),
                response);
    }


    /**
     * The userkey given on later calls does not replace the helper's user key, because the helper
     * is built only on the first call; mUserKey is still refreshed by requestPaymentMarketInfo.
     */
    public void startService(final String userkey, Activity activity,
            final OnIabSetupFinishedListener listener) {
        if (mIabHelper == null) {
            mIabHelper = new GalvanoIabHelper(activity, userkey);
            billPurchases = new ArrayList<IabPurchase>();
            mUserKey = userkey;
        }

        // Setup waits until market info has arrived, so the decrypted keys are stored before
        // mIabHelper.startSetup runs.
        GalvanoIabService.getInstance()
                .requestPaymentMarketInfo
                        (userkey, new GalvanoEventReceiver() {
                            @Override
                            public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
                                Logger.d("[GalvanoIabService], requestPaymentMarketInfo, onSuccess = %s", response);

                                // Only MARKET_INFO_IAB starts setup; a success with any other
                                // event leaves the listener uncalled.
                                if (event.equals(GalvanoEvent.MARKET_INFO_IAB)) {
                                    mIabHelper.startSetup(new OnIabSetupFinishedListener() {
                                        @Override
                                        public void onIabSetupFinished(IabResult result) {
                                            listener.onIabSetupFinished(result);
                                        }
                                    });
                                }
                            }

                            // A failed market-info request skips helper setup and reports the
                            // server's error code and message as the setup result.
                            @Override
                            public void onFailedEvent(GalvanoEvent event, int errCode,
                                    String errMsg) {
                                IabResult getResult = new IabResult(errCode, errMsg);
                                listener.onIabSetupFinished(getResult);
                            }
                        });
    }

    //---------------------------------------------------------------| requestPaymentMarketInfo
    private void requestPaymentMarketInfo(final String userkey,
            final GalvanoEventReceiver receiver) {

        // Overwritten on every call, so the latest startService user key is the one later
        // purchases send.
        mUserKey = userkey;

        GalvanoEventReceiver requestPaymentMarketInfoCallback = new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
                Logger.d("[GalvanoIabService] receiveEvent: event: " + event + " data: " + response);
                // optJSONObject returns null when market_info is absent or not an object; the key
                // parsing is then skipped but success is still forwarded.
                JSONObject marketInfo = response.optJSONObject("market_info");
                // Only codes 1, 2 and 3 have a branch; any other market code stores no keys.
                int marketCode = Galvano.getMarketCode();

                if (marketInfo != null) {
                    String key = Galvano.getClientSecret();

                    if (marketCode == 1) {
                        gPublicKey = marketInfo.optString("public_key");
                        gPackageName = marketInfo.optString("package_name");

                        // If the first decrypt throws, the second is not attempted, so
                        // gPackageName keeps the raw value from the response.
                        try {
                            gPublicKey = CryptUtil.deCrypt(gPublicKey, key);
                            gPackageName = CryptUtil.deCrypt(gPackageName, key);
                        } catch (Exception e) {
                            Logger.d("[GalvanoIabService]exception: " + e);
                        }

                    } else if (marketCode == 2) {
                        tAppId = marketInfo.optString("appid");
                        tApiVersion = marketInfo.optString("api_version");

                        Logger.d("[GalvanoIabService] receiveEvent: "
                                + "XORtAppId: " + tAppId
                                + " XORtAppVersion: " + tApiVersion
                                );
                        
                        // As above: a failure on tAppId leaves tApiVersion undecrypted.
                        try {
                            tAppId = CryptUtil.deCrypt(tAppId, key);
                            tApiVersion = CryptUtil.deCrypt(tApiVersion, key);
                        } catch (Exception e) {
                            Logger.d("[GalvanoIabService]exception: " + e);
                        }
                        Logger.d("[GalvanoIabService] receiveEvent: "
                                + "decryptTAppId: " + tAppId
                                + " decryptAppVersion:" + tApiVersion
                        );

                    } else if (marketCode == 3) {
                        nAppCode = marketInfo.optString("appCode");
                        nIapKey = marketInfo.optString("iapKey");
                        nPublicKey = marketInfo.optString("publicKey");

                        // Decrypts in order; an exception stops at the failing field and the later
                        // ones keep their raw values.
                        try {
                            nAppCode = CryptUtil.deCrypt(nAppCode, key);
                            nIapKey = CryptUtil.deCrypt(nIapKey, key);
                            nPublicKey = CryptUtil.deCrypt(nPublicKey, key);
                        } catch (Exception e) {
                            Logger.d("[GalvanoIabService]exception: " + e);
                        }
                    }
                }

                // Forwarded in every case, including when market_info was missing or a decrypt
                // failed, so startService cannot tell these apart.
                receiver.onSuccessEvent(event, response);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errCode, String errMsg) {
                Logger.d(TAG + "requestPaymentMarketInfo onFailedEvent = %s, response = %s", event.name(),
                        errMsg);
                receiver.onFailedEvent(event, errCode, errMsg);
            }
        };


        // The body carries only the client secret and market code; the user key is not sent.
        AbstractRequest.Builder builder
                = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_MARKETINFO_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY,Galvano.getClientSecret())
                .addParameters("market_code",Galvano.getMarketCode());

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        // The first event is handed over for success, the second for failure, and the callback
        // above stores the keys before the caller's receiver runs.
        runner.call(new GalvanoResponseHandler( new GalvanoEvent[] { GalvanoEvent.MARKET_INFO_IAB, GalvanoEvent.MARKET_INFO_IAB_FAILED }, requestPaymentMarketInfoCallback));
    }

    //---------------------------------------------------------------| requestPaymentIabToken
    private void requestPaymentIabToken(final String userkey,
            final GalvanoEventReceiver receiver) {

        // Only logs and passes results through; buyItem reads payment_key from the success
        // response.
        GalvanoEventReceiver requestPaymentIabTokencallback = new GalvanoEventReceiver() {

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
                Logger.d(TAG + "requestPaymentIabToken onSuccessEvent = %s, response = %s",
                        event.name(), response);
                receiver.onSuccessEvent(event, response);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errCode, String errMsg) {
                Logger.d(TAG + "requestPaymentIabToken onFailedEvent = %s, response = %s",
                        event.name(), errMsg);
                receiver.onFailedEvent(event, errCode, errMsg);
            }

        };

        // Sends the device's local IP address as ip, alongside the client secret, user key and
        // market code.
        AbstractRequest.Builder builder
                = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_TOKEN_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userkey)
                .addParameters("market_code", Galvano.getMarketCode())
                .addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress());

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        // buyItem checks for PAYMENT_IAB_TOKEN_FAILED to pick its error result.
        runner.call(new GalvanoResponseHandler( new GalvanoEvent[] {GalvanoEvent.PAYMENT_IAB_TOKEN, GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED}, requestPaymentIabTokencallback));

    }

    //---------------------------------------------------------------| requestSaveReceipt
    public void requestSaveReceipt(final String userKey, final IabPurchase iabPurchase,
            final GalvanoEventReceiver receiver) {

        // Only logs and passes both outcomes to the caller's receiver unchanged.
        GalvanoEventReceiver requestGooglePaymentTokencallback = new GalvanoEventReceiver() {

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
                Logger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s",
                        event.name(), response);
                receiver.onSuccessEvent(event, response);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errCode, String errMsg) {
                Logger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s",
                        event.name(), errMsg);
                receiver.onFailedEvent(event, errCode, errMsg);
            }
        };

        // Maps purchase fields to server parameters: getToken is sent as receipt and getReceipt as
        // transaction, along with payment key, SKU and order id.
        AbstractRequest.Builder builder
                = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RECEIPT_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userKey)
                .addParameters("market_code", Galvano.getMarketCode())
                .addParameters("payment_key", iabPurchase.getPaymentKey())
                .addParameters("product_id", iabPurchase.getSku())
                .addParameters("order_id", iabPurchase.getOrderId())
                .addParameters("receipt", iabPurchase.getToken())
                .addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress())
                .addParameters("transaction", iabPurchase.getReceipt());

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        // retryPurchaseItem relies on this pair to tell a stored receipt from a failed one.
        runner.call(new GalvanoResponseHandler( new GalvanoEvent[] {GalvanoEvent.SAVE_RECEIPT_IAB, GalvanoEvent.SAVE_RECEIPT_IAB_FAILED}, requestGooglePaymentTokencallback));

    }

    //---------------------------------------------------------------| requestPaymentFailRestore
    public void requestPaymentFailRestore(final String userkey,
            final GalvanoEventReceiver receiver) {

        // Unlike the token and receipt requests, sends neither market_code nor ip.
        AbstractRequest.Builder builder
                = new AbstractRequest.Builder(GalvanoIabAPI.GALVANO_BILL_RESTORE_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userkey);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        // The caller's receiver is handed over directly, with no logging wrapper.
        runner.call(new GalvanoResponseHandler( new GalvanoEvent[] {GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB, GalvanoEvent.PAYMENT_FAIL_RESTORE_IAB_FAILED}, receiver));

    }

    //---------------------------------------------------------------| queryInventoryItems

    public void queryInventoryItems(boolean querySkuDetails, ArrayList<String> moreSkus,
            final OnQueryInventoryFinishedListener listener) {
        // Passes true for the detail flag whatever querySkuDetails holds.
        mIabHelper.queryInventory(true, moreSkus, new OnQueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
                // On failure the listener gets a null inventory, so callers must check the result
                // before using it.
                if (result.isFailure()) {
                    Log.d(TAG, "Query inventory was Fail: " + result);
                    listener.onQueryInventoryFinished(result, null);
                    return;
                } else {
                    Logger.d("[GalvanoIabService]Query inventory was successful.");

                    // A successful query with a null inventory never reaches the listener.
                    if (inv != null) {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                }
            }
        });
    }

    //---------------------------------------------------------------| buyItem
    public void buyItem(Activity activity, final String sku, final int price,
            String itemType, final OnIabPurchaseFinishedListener listener) {
        // The activity must be set before the purchase flow can launch; the itemType argument is
        // not forwarded, and "inapp" is passed instead.
        mIabHelper.setResultActivity(activity);
        buyItem(sku, price, "inapp", listener);

    }

    //---------------------------------------------------------------| buyItem
    public void buyItem(final String sku, final int price, String itemType,
            final OnIabPurchaseFinishedListener listener) {
        // Two steps: the server token request must succeed before the store purchase starts,
        // because the purchase carries the server's payment key.
        requestPaymentIabToken(mUserKey,
                new GalvanoEventReceiver() {
                    @Override
                    public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
                        Logger.d(
                                "[GalvanoIabService]requestPaymentIabToken onSuccessEvent = %s, response = %s",
                                event.name(), response);
                        // optString gives an empty string when payment_key is missing, and the
                        // flow is still launched with it.
                        String extra = response.optString("payment_key");
                        mIabHelper.launchPurchaseFlow(sku, price,
                                "inapp", extra,
                                new OnIabPurchaseFinishedListener() {
                                    @Override
                                    public void onIabPurchaseFinished(IabResult result,
                                            IabPurchase info) {
                                        listener.onIabPurchaseFinished(result, info);
                                    }
                                });
                    }

                    @Override
                    public void onFailedEvent(GalvanoEvent event, int errCode, String errMsg) {
                        Logger.d(
                                "[GalvanoIabService]requestPaymentIabToken onFailedEvent = %s, response = %s",
                                event.name(), errMsg);

                        // Network state is read only to choose the error code reported for a
                        // failed token request.
                        ConnectivityManager connectivityManager
                                = (ConnectivityManager) Galvano.getStaticContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                        boolean nNetState = !(activeNetInfo == null
                                || !activeNetInfo.isConnectedOrConnecting());

                        // Example: if the token request fails with no active network, the listener
                        // gets result code 10; if a connected or connecting network exists, it
                        // gets code 4. Other failure events do not call the listener.
                        if (event == GalvanoEvent.PAYMENT_IAB_TOKEN_FAILED) {
                            if (!nNetState) {
                                listener.onIabPurchaseFinished(
                                        new IabResult(10,
                                                ""), null);
                            } else {
                                listener.onIabPurchaseFinished(
                                        new IabResult(4, ""),
                                        null);
                            }
                        }
                    }
                });


    }

    //---------------------------------------------------------------| restoreItems
    public void restoreItems(final OnRestoreItemsFinishedListener listener) {

        requestPaymentFailRestore(mUserKey, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
                Logger.d("[GalvanoIabService]restoreItems onSuccessEvent = %s, response = %s",
                        event.name(), response);

                // The payment_key value holds every key in one comma-separated string, which
                // getPaymentKeys cuts into separate keys.
                String paymentKeyGroup = response.optString("payment_key");
                List<String> paymentKeys = getPaymentKeys(paymentKeyGroup);

                // Success is reported as code 0 with an empty message; a failure passes the
                // server's code and message with a null list.
                listener.onRestoreItemsFinished(
                        new IabResult(0, ""), paymentKeys);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errCode, String errMsg) {
                Logger.d("[GalvanoIabService]restoreItems onFailedEvent = %s, response = %s",
                        event.name(), errMsg);
                listener.onRestoreItemsFinished(new IabResult(errCode, errMsg), null);
            }
        });
    }

    //---------------------------------------------------------------| retryPurchaseItem
    public void retryPurchaseItem(final IabPurchase purchase,
            final OnIabPurchaseFinishedListener listener) {

        // Re-sends a purchase's receipt using the stored user key, without launching a new store
        // flow.
        requestSaveReceipt(mUserKey, purchase, new GalvanoEventReceiver() {

            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject response) {
                Logger.d("[GalvanoIabService]requestSaveReceipt onSuccessEvent = %s, response = %s",
                        event.name(), response);
                // The same purchase object is returned in both outcomes, so the caller can retry
                // or consume it.
                listener.onIabPurchaseFinished(new IabResult(0, ""), purchase);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errCode, String errMsg) {
                Logger.d("[GalvanoIabService]requestSaveReceipt onFailedEvent = %s, response = %s",
                        event.name(), errMsg);

                listener.onIabPurchaseFinished(new IabResult(errCode, errMsg), purchase);
            }
        });

    }

    //---------------------------------------------------------------| consumePurchaseItem
    public void consumePurchaseItem(ArrayList<IabPurchase> purchaseList) {
        // Hands the whole list to the helper in one call; the caller gets no completion callback.
        mIabHelper.consume(purchaseList, new OnConsumeMultiFinishedListener() {

            @Override
            public void onConsumeMultiFinished(List<IabPurchase> purchases,
                    List<IabResult> results) {
                // 결과는 별도로 처리하지 않음
            }
        });
    }

    //---------------------------------------------------------------| savePurchaseList
    public void savePurchaseList(IabPurchase purchase) {
        // Lazy creation lets purchases be saved even before startService has run.
        if (billPurchases == null) {
            billPurchases = new ArrayList<IabPurchase>();
        }
        billPurchases.add(purchase);
    }

    //---------------------------------------------------------------| getPurchaseList
    public ArrayList<IabPurchase> getPurchaseList() {
        // Returns the live list, not a copy, and null if no list has been created yet.
        return billPurchases;
    }

    //---------------------------------------------------------------| clearPurchaseList
    public void clearPurchaseList() {
        // Clears in place, so a list reference obtained earlier from getPurchaseList becomes empty
        // too.
        if (billPurchases != null && billPurchases.size() > 0) {
            billPurchases.clear();
        }
    }
    
    //---------------------------------------------------------------| getPaymentKeys
    private List<String> getPaymentKeys(String paymentKeyGroup) {
        // An empty input gives one empty piece, and that piece then makes substring throw
        // StringIndexOutOfBoundsException.
        String[] paymentKeyArr = paymentKeyGroup.split(",");

        List<String> paymentKeys = new LinkedList<String>();
        for (int i = 0; i < paymentKeyArr.length; i++) {
            String paymentKey;
            // The first piece drops two leading characters and later pieces drop one; each keeps
            // the next 20. For the input "xxAAAAAAAAAAAAAAAAAAAA,yBBBBBBBBBBBBBBBBBBBB" this
            // yields the two 20-letter runs. A first piece shorter than 22 characters, or a later
            // one shorter than 21, throws.
            if (i == 0) {
                paymentKey = paymentKeyArr[i].substring(2, 22);
            } else {
                paymentKey = paymentKeyArr[i].substring(1, 21);
            }

            paymentKeys.add(paymentKey);
        }

        return paymentKeys;
    }

    //---------------------------------------------------------------| handleActivityResult
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the activity result to the helper, which returns whether it handled this
        // request code.
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null until market info with code 1 has been received; may hold the undecrypted value if
     * decryption threw.
     */
    public String getgPublicKey() {
        return gPublicKey;
    }

    public String getgPackageName() {
        return gPackageName;
    }

    /**
     * Set only for market code 2 and holds the raw value if decryption threw.
     */
    public String gettAppId() {
        return tAppId;
    }

    public String gettApiVersion() {
        return tApiVersion;
    }

    /**
     * Set only for market code 3 and holds the raw value if decryption threw.
     */
    public String getnAppCode() {
        return nAppCode;
    }

    public String getnIapKey() {
        return nIapKey;
    }

    public String getnPublicKey() {
        return nPublicKey;
    }
    /**
     * Posts a payment key for item delivery to a fixed endpoint rather than a GalvanoIabAPI
     * constant, and passes the caller's receiver straight through.
     */
    public void requestGameItemProvide(final String userkey, final String paymentKey, final GalvanoEventReceiver receiver) {

        AbstractRequest.Builder builder
                = new AbstractRequest.Builder("https://dev-billing.example/item/provide")
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userkey)
                .addParameters("payment_key", paymentKey);


        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        runner.call(new GalvanoResponseHandler( new GalvanoEvent[] {GalvanoEvent.GAME_ITEM_PROVIDE_TEST_IAB, GalvanoEvent.GAME_ITEM_PROVIDE_TEST_IAB_FAILED}, receiver));

    }

    /**
     * No HTTP method is set here, so the builder's default is used, unlike every other request in
     * this class.
     */
    public void requestGameItemInfo(final String userkey, final GalvanoEventReceiver receiver) {

        AbstractRequest.Builder builder
                = new AbstractRequest.Builder("https://dev-billing.example/item/info")
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, Galvano.getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, userkey);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);

        runner.call(new GalvanoResponseHandler( new GalvanoEvent[] {GalvanoEvent.GAME_ITEM_INFO_TEST_IAB, GalvanoEvent.GAME_ITEM_INFO_TEST_IAB_FAILED}, receiver));
    }
    /**
     * Holder idiom: the instance is created lazily when this nested class is first used, and class
     * initialization makes that creation happen once.
     */
    private static final class GalvanoIabHolder {

        public static GalvanoIabService instance = new GalvanoIabService();
    }
}
