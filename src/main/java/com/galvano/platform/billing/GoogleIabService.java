/*
 * Talks to Google Play's in-app billing service (API version 3) through a bound AIDL interface.
 * startIabService binds to the store, and its listener hears only after the connection arrives and
 * the store says in-app billing is supported. The query, purchase and consume calls all go through
 * mService, which is null until that connection exists and again after a disconnect or
 * stopIabService. Inventory queries and consumption run on new threads and post their results to
 * the main looper. A purchase opens the store's buy screen and ends when the host activity passes
 * its result to handleActivityResult, which calls the listener kept in mPurchaseListener;
 * signatures are checked against the Base64 public key given at construction.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.galvano.android.utils.Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Google Play's in-app billing (version 3): it binds to the store's billing service, queries the
 * owned purchases and the items, launches a purchase through the store's buy intent, verifies
 * each purchase's signature with the public key from the bill server, and consumes.
 */
class GoogleIabService implements IIabService {

    private static final String TAG = "[GoogleIabService]";

    /**
     * Every store call passes this version, and setup checks billing support for this version and
     * the in-app item type.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Request code of the buy screen; handleActivityResult takes only results that carry it.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Response codes of Google Play billing that this class compares against or reports; 6 is also
     * used for any exception caught here.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Background threads post through this handler, so query and consume listeners run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the connection arrives and cleared on disconnect or stop, so call queries,
     * purchases and consumption only after the init listener reported success; a null service then
     * surfaces as an exception that each caller catches and reports with code 6.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;
    /**
     * Listener of the one purchase in progress: it is set only once the buy screen is started and
     * cleared when its result arrives, so a second launch before that result replaces the first
     * listener.
     */
    private IIabCallback.OnPurchaseListener mPurchaseListener;

    GoogleIabService(Context context, String publicKey) {
        // Keeps the application context when there is one, so the binding is not tied to the
        // lifetime of the activity that created the service.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPublicKey = publicKey;
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mService != null;
    }

    @Override
    public void startIabService(final IIabCallback.OnInitListener initListener) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // This callback runs after startIabService has returned, so the init listener is
                // called from here.
                mService = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // mService is already assigned at this point, so isIabServiceInitialized
                    // returns true even when this check fails.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        initListener.fail(new IabResult(response, "Billing is not supported"));
                        return;
                    }
                    initListener.success(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
                } catch (Exception e) {
                    initListener.fail(new IabResult(BILLING_RESPONSE_RESULT_ERROR, String.valueOf(e)));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // If the system reconnects later, onServiceConnected runs again and calls the same
                // init listener a second time.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the Play Store package makes it explicit, so only the store's
        // service can take the binding.
        intent.setPackage("com.android.vending");
        // bindService returns false when no such service can be bound; the listener then fails at
        // once with code 3 and no connection callback follows.
        if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            initListener.fail(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {
        // The init listener is not called here; a second stop skips the unbind because the
        // connection is already cleared.
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mService = null;
        mServiceConnection = null;
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final IIabCallback.OnQueryInventoryListener queryInventoryListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and handed to the listener only if every step
                // succeeds.
                final IabInventory inventory = new IabInventory();
                try {
                    // A null continuation token asks for the first page of owned purchases, and
                    // only that page is read.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The two lists are parallel, so index i of each belongs to the same purchase;
                    // purchases that fail verification are logged and left out, and the query
                    // still succeeds without them.
                    for (int i = 0; i < data.size(); i++) {
                        if (verify(data.get(i), signatures.get(i))) {
                            inventory.addPurchase(new IabPurchase(data.get(i), signatures.get(i)));
                        } else {
                            Logger.d(TAG + "purchase signature could not be verified: %s", data.get(i));
                        }
                    }
                    // Item details are fetched only when asked for and when a sku list is given;
                    // kind is empty and validity is 0 for every Google item.
                    if (querySkuDetails && moreSkus != null) {
                        Bundle skus = new Bundle();
                        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, skus);
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            JSONObject item = new JSONObject(json);
                            // A detail without productId throws and fails the whole query, while a
                            // missing type, title or price becomes an empty string.
                            inventory.addSkuDetails(new IabSkuDetails(item.optString("type"), item.getString("productId"),
                                    item.optString("title"), "", item.optString("price"), 0));
                        }
                    }
                } catch (final Exception e) {
                    // Any exception, including a missing list in the bundle or a null service,
                    // discards the partial inventory and reports code 6 with the exception text.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            queryInventoryListener.fail(new IabResult(BILLING_RESPONSE_RESULT_ERROR, String.valueOf(e)));
                        }
                    });
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        queryInventoryListener.success(inventory);
                    }
                });
            }
        }).start();
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int price, String itemType,
            IIabCallback.OnPurchaseListener purchaseListener, String extraData) {
        try {
            // extraData goes to the store as the developer payload and comes back in the purchase
            // JSON, where IabPurchase reads it as the payment key.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            // Already owned is reported without a purchase object; the owned purchase can be found
            // through queryInventoryAsync.
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                purchaseListener.alreadyOwned(null);
            } else if (response != BILLING_RESPONSE_RESULT_OK) {
                purchaseListener.fail(new IabResult(response, "Unable to buy item"));
            } else {
                // Stored before the screen starts so that handleActivityResult can find it; if the
                // host activity doesn't pass on its onActivityResult, this listener is never
                // called.
                mPurchaseListener = purchaseListener;
                activity.startActivityForResult((Intent) buy.getParcelable("BUY_INTENT"), RC_REQUEST);
            }
        } catch (Exception e) {
            purchaseListener.fail(new IabResult(BILLING_RESPONSE_RESULT_ERROR, String.valueOf(e)));
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no purchase pending, are left to the caller.
        if (requestCode != RC_REQUEST || mPurchaseListener == null) {
            return false;
        }
        IIabCallback.OnPurchaseListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // A null intent counts as an error, while a missing RESPONSE_CODE extra reads as 0, so the
        // activity result decides: RESULT_OK without the extra goes on to verification.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // The cancel checks come first, so a cancelled screen is never reported as already owned
        // or as a failure.
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.cancelled(null);
        } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            listener.alreadyOwned(null);
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.fail(new IabResult(response, "Purchase failed"));
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // verify returns false instead of throwing, even for null data; the catch covers
                // purchase JSON that the IabPurchase constructor cannot parse.
                if (!verify(purchaseData, signature)) {
                    listener.fail(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed"));
                } else {
                    listener.success(new IabPurchase(purchaseData, signature));
                }
            } catch (Exception e) {
                listener.fail(new IabResult(BILLING_RESPONSE_RESULT_ERROR, String.valueOf(e)));
            }
        }
        return true;
    }

    @Override
    public void consume(final List<IabPurchase> purchases, final IIabCallback.OnConsumeListener consumeListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another, and each result is added in the same
                // order, so results.get(i) belongs to purchases.get(i); one failure does not stop
                // the rest.
                for (IabPurchase purchase : purchases) {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        results.add(new IabResult(response, response == 0 ? "Successful consume" : "Error consuming"));
                    } catch (Exception e) {
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_ERROR, String.valueOf(e)));
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        consumeListener.OnConsumeFinishedListener(purchases, results);
                    }
                });
            }
        }).start();
    }

    @Override
    public void callThirdpartyAPI(Activity activity) {
    }

    /**
     * Whether the signature is the purchase data's, signed (SHA1withRSA) with the store's key.
     */
    private boolean verify(String purchaseData, String signature) {
        try {
            // The key is decoded and parsed on every call; any exception, such as a malformed key,
            // bad Base64 or null input, makes the answer false rather than propagating.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed bytes are the purchase JSON exactly as the store sent it, as UTF-8, so
            // the string must not be rebuilt before it is checked.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.d(TAG + "signature verification failed: %s", e);
            return false;
        }
    }
}
