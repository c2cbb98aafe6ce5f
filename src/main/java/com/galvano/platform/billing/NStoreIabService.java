/*
 * Adapts an in-app purchase SDK to the IIabService interface by running each request inside a
 * short-lived NIabActivity. A query or purchase first calls initIabService, which starts the
 * activity and parks the init listener in a static field. The activity's onCreate builds
 * sEventHandler and then reports init, and the init success callback sends the real request
 * through sEventHandler to the Handler the activity owns. SDK callbacks on the activity go to
 * onResponseEvent or onError, which build IabInventory, IabPurchase or IabResult values, call the
 * parked listener once, clear it and finish the activity. The listeners, keys and handler are
 * static, so a second request of the same kind replaces the parked listener.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galvano.android.utils.Logger;
import com.nhn.android.appstore.iap.cpa.NIAPCPAManager;
import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;
import com.nhn.mgc.cpa.CPACommonEventListener;
import com.nhn.mgc.cpa.common.result.CPAErrorResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only the Context; everything the activity and the static callbacks need lives in
 * static fields.
 */
class NStoreIabService implements IIabService {
    private static final String TAG = "[NStoreIabService]";

    /**
     * Request codes (101 to 104) are the Message.what values sent to the activity's Handler;
     * NSTORE_EVENT_REQ_PRODUCT_INFO is 100 + 2 = 102.
     */
    private static final int NSTORE_EVENT_REQ_BASE = 100;
    private static final int NSTORE_EVENT_REQ_INIT = NSTORE_EVENT_REQ_BASE + 1;
    private static final int NSTORE_EVENT_REQ_PRODUCT_INFO = NSTORE_EVENT_REQ_BASE + 2;
    private static final int NSTORE_EVENT_REQ_PURCHASE_ITEM = NSTORE_EVENT_REQ_BASE + 3;
    private static final int NSTORE_EVENT_REQ_RECEIPT_INFO = NSTORE_EVENT_REQ_BASE + 4;

    /**
     * Receive codes (201 to 206) choose the branch in onResponseEvent and onError; they never
     * travel through a Handler.
     */
    private static final int NSTORE_EVENT_RCV_BASE = 200;
    private static final int NSTORE_EVENT_RCV_INIT = NSTORE_EVENT_RCV_BASE + 1;
    private static final int NSTORE_EVENT_RCV_PRODUCT_INFO = NSTORE_EVENT_RCV_BASE + 2;
    private static final int NSTORE_EVENT_RCV_PAYMENT_COMPLETE = NSTORE_EVENT_RCV_BASE + 3;
    private static final int NSTORE_EVENT_RCV_PAYMENT_CANCELED = NSTORE_EVENT_RCV_BASE + 4;
    private static final int NSTORE_EVENT_RCV_PAYMENT_FAILED = NSTORE_EVENT_RCV_BASE + 5;
    private static final int NSTORE_EVENT_RCV_RECEIPT = NSTORE_EVENT_RCV_BASE + 6;

    private static final String NSTORE_REQUEST_UNKNOWN = "REQ999";
    private static final String NSTORE_REQUEST_PRODUCT_INFOS = "REQ002";
    private static final String NSTORE_REQUEST_PAYMENT_SEQ = "REQ001";
    private static final String NSTORE_REQUEST_PAYMENT = "REQ004";
    private static final String NSTORE_REQUEST_GET_LICENSES = "REQ007";
    @SuppressWarnings("unused")
    private static final String NSTORE_REQUEST_IS_LOGGEDIN = "REQ008";
    @SuppressWarnings("unused")
    private static final String NSTORE_REQUEST_RECEIPT = "REQ005";

    /**
     * Key passed to getValueFromJsonResult to pull the JSON array of products out of a
     * product-info result.
     */
    private static final String NSTORE_VALID_PRODUCT_KEY = "valid";

    /**
     * Each listener field is single-shot: it is set just before a request and set back to null
     * right after it is called.
     */
    private static IIabCallback.OnInitListener mInitListener = null;

    private static IIabCallback.OnQueryInventoryListener mQueryInventoryListener = null;

    private static IIabCallback.OnPurchaseListener mPurchaseListener = null;

    /**
     * Created in NIabActivity.onCreate and disposed and nulled in onDestroy, so it exists only
     * while the activity is alive.
     */
    private static NStoreEventHandler sEventHandler = null;
    private static String sAppCode = null;
    private static String sPublicKey = null;
    private static String sIapKey = null;

    /**
     * Set true as soon as the activity is started, before it has run, and set false again after a
     * payment completes, is canceled or fails verification.
     */
    private static boolean sInitialized = false;

    private Context mContext = null;

    /**
     * Overwrites the static keys for every instance; NIabActivity reads sAppCode and sIapKey in
     * onCreate and sPublicKey when checking signatures.
     */
    public NStoreIabService(Context context, String appCode, String iapKey, String publicKey) {
        mContext = context;
        sAppCode = appCode;
        sPublicKey = publicKey;
        sIapKey = iapKey;
    }

    @Override
    public boolean isIabServiceInitialized() {
        return sInitialized;
    }

    @Override
    public void startIabService(final IIabCallback.OnInitListener initListener) {
        // Reports success at once without touching the SDK; the real setup happens per request in
        // initIabService.
        initListener.success(new IabResult(0, ""));
    }

    /**
     * Starts the activity with INIT set to true, so its onCreate calls onResponseEvent with
     * NSTORE_EVENT_RCV_INIT and runs this listener's success.
     */
    public void initIabService(final IIabCallback.OnInitListener initListener) {
        Intent intent = new Intent(mContext, NIabActivity.class);
        // The Context may not be an Activity, and starting an activity from a non-Activity context
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INIT", true);
        Logger.d(TAG + "Init Start Activity");
        mContext.startActivity(intent);
        Logger.d(TAG + "Init End Activity");

        // Assigned after startActivity has returned; this is in time because the activity's
        // onCreate runs later on the main thread.
        mInitListener = initListener;

        sInitialized = true;
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
        // Only detaches the Handler so later requests are dropped; the listener argument is not
        // used.
        if (sEventHandler != null) {
            sEventHandler.dispose();
        }
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        // The query listener is stored only once init succeeds, and sEventHandler is non-null by
        // then because onCreate assigns it before reporting init.
        initIabService(new IIabCallback.OnInitListener() {
            @Override
            public void success(IabResult result) {
                mQueryInventoryListener = queryInventoryListener;
                sEventHandler.requestProductInfo(moreSkus);
            }

            @Override
            public void fail(IabResult result) {
                // Error code 3 is what callers see when the activity reports an init failure
                // through onError.
                queryInventoryListener.fail(new IabResult(3,
                        "Not Unavailable!!!"));
            }
        });
    }

    @Override
    public void launchPurchaseFlow(final Activity activity, final String sku,
            int price, String itemType,
            final IIabCallback.OnPurchaseListener purChasesListener, final String extraData) {
        // The Activity argument is not used; the purchase runs inside NIabActivity instead.
        launchPurchaseFlow(sku, price, itemType, purChasesListener, extraData);
    }

    public void launchPurchaseFlow(final String sku, final int price,
            String itemType, final IIabCallback.OnPurchaseListener purChasesListener,
            final String extraData) {
        Logger.d(TAG + "launchPurchaseFlow sku =" + sku);
        initIabService(new IIabCallback.OnInitListener() {
            @Override
            public void success(IabResult result) {
                mPurchaseListener = purChasesListener;
                // price travels as Message.arg1 and extraData in a Bundle under "extra" to reach
                // requestPayment on the activity.
                sEventHandler.requestPurchaseItem(sku, price, extraData);
            }

            @Override
            public void fail(IabResult result) {
                purChasesListener.fail(new IabResult(3,
                        "Not Unavailable!!!"));
            }
        });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false because purchase results reach this class through NIabActivity's SDK
        // callbacks, not through onActivityResult.
        return false;
    }

    @Override
    public void consume(List<IabPurchase> skus, IIabCallback.OnConsumeListener consumeListener) {
    }

    public void consume(IabPurchase itemInfo) {
    }

    @Override
    public void callThirdpartyAPI(Activity currentActivity) {
        // Passes only the app code; the three outcome callbacks are empty, so nothing is reported
        // back to the caller.
        NIAPCPAManager.getInstance().provideCPAGoalBenefit(mContext,
                sAppCode,
                new CPACommonEventListener() {
                    @Override
                    public void onSuccess(Bundle result) {
                    }

                    @Override
                    public void onError(CPAErrorResult errorResult) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Static so it can be started by Intent; it talks to the service only through the static
     * fields of the outer class.
     */
    public static class NIabActivity extends NIAPActivity {
        private static final String TAG = "[NIabActivity]";

        /**
         * Holds the what value of the last request handled, so onError can tell which listener to
         * fail; it is 0 until a request arrives.
         */
        int lastMessage;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            boolean initialize = getIntent().getBooleanExtra("INIT", false);

            // Must run before any request so the SDK has the app code and key; the INIT flag only
            // decides what happens after setup.
            initialize(sAppCode, sIapKey);
            Logger.d(TAG + "NIabActivity is Initlaized!!!");

            // Requests posted by NStoreEventHandler are executed here on the activity's thread
            sEventHandler = new NStoreEventHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Logger.d(TAG + "NStoreEventHandler handle message what=" + msg.what);

                    lastMessage = msg.what;

                    switch (msg.what) {
                        case NSTORE_EVENT_REQ_PRODUCT_INFO:
                            // The message object is the caller's sku list; it is copied into an
                            // ArrayList because requestProducts takes that type.
                            List<String> products = (List<String>)msg.obj;
                            ArrayList<String> newProducts = new ArrayList<String>(products);
                            requestProducts(newProducts);
                            break;
                        case NSTORE_EVENT_REQ_PURCHASE_ITEM:
                            requestPurchaseItem((String)msg.obj , msg.arg1, msg.getData().getString("extra"));
                            break;
                        case NSTORE_EVENT_REQ_RECEIPT_INFO:
                            requestReceipt((String)msg.obj);
                            break;
                        default:
                            break;
                    }
                }

            });

            // Without INIT the activity asks for all licenses, and onReceivedLicenses then reports
            // init; with INIT it reports init at once, which triggers the waiting request.
            if (initialize == false) {
                requestAllProductLicenses();
            } else {
                onResponseEvent(NSTORE_EVENT_RCV_INIT, null);
            }
        }

        @Override
        public void onPaymentCompleted(NIAPResult result) {
            // The check uses the raw result string as the signed data and the "signature" field
            // from the extra-value JSON, with sPublicKey.
            boolean verified = verifySignature(result);
            printResult("onPaymentCompleted", result);
            if (!verified) {
                Logger.d(TAG + "payment signature could not be verified");
                sInitialized = false;
                if (mPurchaseListener != null) {
                    // Error code 6 here matches the code onError gives to store codes 99 and 999.
                    mPurchaseListener.fail(new IabResult(6, "payment signature could not be verified"));
                    mPurchaseListener = null;
                }
                finish();
                return;
            }
            // finish follows each terminal callback so the activity lives for one request;
            // onDestroy then disposes sEventHandler.
            onResponseEvent(NSTORE_EVENT_RCV_PAYMENT_COMPLETE, result);
            finish();
        }

        @Override
        public void onReceivedProductInfos(NIAPResult result) {
            printResult("onReceivedProductInfo", result);

            onResponseEvent(NSTORE_EVENT_RCV_PRODUCT_INFO, result);
            finish();
        }

        @Override
        public void onReceivedPaymentSeq(NIAPResult result) {
            // Only logs; the payment sequence step does not finish the activity or notify any
            // listener.
            printResult("onReceivedPaymentSeq", result);
        }

        @Override
        public void onReceivedReceipt(NIAPResult result) {
            Logger.d(TAG + "onReceivedReceipt!!!");
            onResponseEvent(NSTORE_EVENT_RCV_RECEIPT, result);
            finish();
        }

        @Override
        public void onPaymentCanceled(NIAPResult result) {
            Logger.d(TAG + "onPaymentCanceled!!!");

            onResponseEvent(NSTORE_EVENT_RCV_PAYMENT_CANCELED, result);
            finish();
        }

        @Override
        public void onReceivedLicenses(NIAPResult result) {
            Logger.d(TAG + "OnReceivedLicenses!!!");

            // A license reply counts as successful init even though the license data itself is
            // ignored.
            onResponseEvent(NSTORE_EVENT_RCV_INIT, null);
            finish();
        }

        @Override
        public void onError(NIAPResult result) {
            Logger.d(TAG + "On Error result =" + result.getResult());

            int rcvMessage = 0;

            // Maps the pending request to its receive code, e.g. lastMessage 103 (purchase)
            // becomes 205 (payment failed); any other value leaves 0, which matches no listener in
            // onError.
            switch (lastMessage) {
                case NSTORE_EVENT_REQ_INIT:
                    rcvMessage = NSTORE_EVENT_RCV_INIT;
                    break;
                case NSTORE_EVENT_REQ_PRODUCT_INFO:
                    rcvMessage = NSTORE_EVENT_RCV_PRODUCT_INFO;
                    break;
                case NSTORE_EVENT_REQ_PURCHASE_ITEM:
                    rcvMessage = NSTORE_EVENT_RCV_PAYMENT_FAILED;
                    break;
                default:
                    break;
            }

            NStoreIabService.onError(rcvMessage, result);
            finish();
        }

        @Override
        protected void onStop() {
            super.onStop();
            Logger.d(TAG + "onStop");
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            Logger.d(TAG + "onDestroy");

            // Disposing first makes any request thread still running drop its message instead of
            // sending it to this Handler.
            if (sEventHandler != null) {
                sEventHandler.dispose();
                sEventHandler = null;
            }
        }

        public void requestProducts(ArrayList<String> productCodes) {
            requestProductInfos(productCodes);
        }

        public void requestPurchaseItem(String productCode, int price, String extraValue) {
            requestPayment(productCode, price, extraValue);
        }

        @Override
        public void requestReceipt(String productCode) {
            super.requestReceipt(productCode);
        }

        /**
         * Returns false when the extra value is not JSON, lacks "signature", or the signature is
         * empty, and otherwise returns whatever AppstoreSecurity.verify returns.
         */
        private boolean verifySignature(NIAPResult result) {
            boolean verified = false;
            String signedData = result.getResult();

            String signature;
            try {
                JSONObject extraJs = new JSONObject(result.getExtraValue());
                signature = extraJs.getString("signature");
            } catch (JSONException e) {
                Logger.d(TAG + "error has occred while parsing json!");
                return verified;
            }
            if (TextUtils.isEmpty(signature))
                Logger.d(TAG + "empty signature data");
            else
                verified = AppstoreSecurity.verify(sPublicKey, signedData, signature);

            return verified;
        }

        private void printResult(String where, NIAPResult result) {
            // Called with the SDK result, so a null result simply logs nothing.
            if (result != null) {
                String header = "[ " + where + " ]";
                String requestType = "Request Type : " + result.getRequestType().getDesc();
                String resultDetail = "Result Detail : " + result.getResult();
                String extraValue = "Extra Value : " + result.getExtraValue();
                String compositMsg = header + "\n" + requestType + "\n" + resultDetail + "\n"
                        + extraValue;
                Logger.d(TAG + compositMsg);
            }
        }
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread; the
     * activity callbacks that call it provide this.
     */
    public static void onResponseEvent(int messageType, NIAPResult result) {
        Handler handler = new Handler();
        if (messageType == NSTORE_EVENT_RCV_INIT) {
            if (mInitListener != null) {

                mInitListener.success(new IabResult(0, ""));
                mInitListener = null;
            }
        } else if (messageType == NSTORE_EVENT_RCV_PRODUCT_INFO) {
            // Each element of the "valid" array becomes one IabPurchase sharing the same extra
            // value; on a JSON error the products parsed so far are still delivered.
            final IabInventory newInventory = new IabInventory();

            try {
                String extraValue = result.getExtraValue();
                String resultStr = result.getValueFromJsonResult(NSTORE_VALID_PRODUCT_KEY);

                JSONArray itemInfoJsonArg = new JSONArray(resultStr);

                for (int i = 0; i < itemInfoJsonArg.length(); i++) {
                    JSONObject productJson = itemInfoJsonArg.getJSONObject(i);
                    String itemInfoStr = productJson.toString();

                    IabPurchase itemInfo = new IabPurchase(itemInfoStr, extraValue);

                    newInventory.addPurchase(itemInfo);
                }
            } catch (JSONException e) {

            }

            // Posting defers the listener call until this callback and the following finish have
            // returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mQueryInventoryListener != null) {
                        mQueryInventoryListener.success(newInventory);
                        mQueryInventoryListener = null;
                    }
                }
            });
        } else if (messageType == NSTORE_EVENT_RCV_PAYMENT_CANCELED) {
            // Cancellation ends the session, so the next request starts the activity again through
            // initIabService.
            sInitialized = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPurchaseListener != null) {
                        mPurchaseListener.cancelled(null);
                        mPurchaseListener = null;
                    }
                }
            });
        } else if (messageType == NSTORE_EVENT_RCV_PAYMENT_COMPLETE) {
            String extraValue = result.getExtraValue();
            String resultStr = result.getResult();

            IabPurchase newItemInfo = null;
            try {
                // IabPurchase parses the result JSON; if it throws, itemInfo stays null and
                // success receives null.
                newItemInfo = new IabPurchase(resultStr, extraValue);
            } catch (JSONException e) {
            }
            final IabPurchase itemInfo = newItemInfo;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPurchaseListener != null) {
                        mPurchaseListener.success(itemInfo);
                        mPurchaseListener = null;
                    }
                }
            });

            // Runs before the posted Runnable, so the listener already sees sInitialized as false.
            sInitialized = false;
        }
    }

    public static void onError(int messageType, NIAPResult result) {
        final IabResult iabResult;
        String message = "";
        String resultCode = "";
        // Any failure to read code or message from the result's JSON makes resultCode "ERS999"
        // while keeping the default message.
        if (result != null) {
            result.getRequestType().getCode();

            message = "unknown error has occurred";
            
            try {
                JSONObject resultJson = new JSONObject(result.getResult());
                resultCode = resultJson.getString("code");
                message = resultJson.getString("message");
            } catch (Exception e) {
                resultCode = "ERS999";
            }
        }

        // Store codes look like "ERV010": a three-letter category followed by a number
        int code = Integer.valueOf(resultCode.substring(3));

        // Codes 99 and 999 become 6 whatever the category; e.g. "ERS999" yields 999 and so result
        // code 6.
        if (code == 99 || code == 999) {
            iabResult = new IabResult(6, message);
        } else if (resultCode.contains("ERV")) {
            if (code == 10) {
                iabResult = new IabResult(-3010, message);
            } else if (code == 30) {
                iabResult = new IabResult(-3030, message);
            } else if (code == 40) {
                iabResult = new IabResult(-3040, message);
            } else if (code == 70) {
                iabResult = new IabResult(-3070, message);
            } else {
                iabResult = new IabResult(code, message);
            }
        } else if (resultCode.contains("ERS")) {
            // The "ERS" category uses -31xx, so "ERS009" becomes -3109, unlike "ERV" which uses
            // -30xx.
            if (code == 9) {
                iabResult = new IabResult(-3109, message);
            } else {
                iabResult = new IabResult(code, message);
            }
        } else if (resultCode.contains("ERA")) {
            if (code == 5) {
                iabResult = new IabResult(-3005, message);
            } else if (code == 6) {
                iabResult = new IabResult(-3006, message);
            } else {
                iabResult = new IabResult(code, message);
            }
        } else {
            iabResult = new IabResult(code, message);
        }
        
        // The receive code picks the one parked listener to fail; any other code, including 0,
        // notifies nobody.
        if (messageType == NSTORE_EVENT_RCV_INIT) {
            if (mInitListener != null) {
                mInitListener.fail(iabResult);
                mInitListener = null;
            }
        } else if (messageType == NSTORE_EVENT_RCV_PRODUCT_INFO) {
            if (mQueryInventoryListener != null) {
                mQueryInventoryListener.fail(iabResult);
                mQueryInventoryListener = null;
            }
        } else if (messageType == NSTORE_EVENT_RCV_PAYMENT_FAILED) {
            if (mPurchaseListener != null) {
                mPurchaseListener.fail(iabResult);
                mPurchaseListener = null;
            }
        }
    }

    /**
     * Moves requests from any caller thread onto the looper of the Handler it wraps, which is the
     * activity's main thread.
     */
    public static class NStoreEventHandler {
        private static final String TAG = "[NStoreEventHandler]";

        Handler eventHandler = null;

        public NStoreEventHandler(Handler handler) {
            Logger.d(TAG + "Constructor NStoreEventHandler!!!");
            eventHandler = handler;
        }

        public void requestProductInfo(List<String> skus) {
            // A new thread only sends the message; the SDK call itself runs later in the Handler's
            // handleMessage.
            new Thread() {
                @Override
                public void run() {
                    // Checked on the new thread, so a dispose that happens before it runs silently
                    // drops the request.
                    if (eventHandler != null) {
                        Message msg = Message.obtain(eventHandler, NSTORE_EVENT_REQ_PRODUCT_INFO, skus);
                        eventHandler.sendMessage(msg);
                    }
                }
            }.start();
        }

        public void requestPurchaseItem(String sku, int price, String extraValue) {
            new Thread() {
                @Override
                public void run() {
                    if (eventHandler != null) {
                        // Message.obtain with arg1 = price, arg2 unused (0) and obj = sku,
                        // matching how handleMessage unpacks them.
                        Message msg = Message.obtain(eventHandler, NSTORE_EVENT_REQ_PURCHASE_ITEM, price, 0, sku);
                        Bundle data = new Bundle();
                        data.putString("extra", extraValue);
                        msg.setData(data);
                        eventHandler.sendMessage(msg);
                    }
                }
            }.start();
        }

        public void requestReceipt(String productCode) {
            new Thread() {
                @Override
                public void run() {
                    if (eventHandler != null) {
                        // Sent as code 104, which handleMessage passes to requestReceipt on the
                        // activity.
                        Message msg = Message.obtain(eventHandler, NSTORE_EVENT_REQ_RECEIPT_INFO, productCode);
                        eventHandler.sendMessage(msg);
                    }
                }
            }.start();
        }

        public void dispose() {
            // After this every request method becomes a no-op; a new NStoreEventHandler is only
            // created by the next NIabActivity.
            eventHandler = null;
        }
    }
}
