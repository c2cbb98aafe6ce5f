/*
 * Wraps one store-specific billing service behind a single set of listener callbacks for setup,
 * purchase, inventory query and consumption. startSetup must run first: it picks a service from
 * the current market and stores it in a static field shared by every instance, which the other
 * calls use and dispose clears. A successful purchase is sent on as a receipt keyed by the user
 * key, and the caller learns the outcome of that save rather than the store's raw result. Store
 * failures, cancellations and owned items are mapped to fixed result codes.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.android.utils.Logger;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GalvanoIabHelper {
    private static final String TAG = "[JoypleIabHelper]";

    /**
     * Static, so each helper instance reads and replaces the same service; a startSetup or dispose
     * on any instance affects all of them.
     */
    private static IIabService mBillingService;
    private Activity mActivity;
    /**
     * Sent with each successful purchase when its receipt is saved.
     */
    private String mUserKey;

    public GalvanoIabHelper(Activity activity, String userKey) {
        mActivity = activity;
        mUserKey = userKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The service is built on the activity's base context rather than the activity itself;
        // this runs before the listener check.
        Context currentContext = mActivity.getBaseContext();

        if(listener==null) {
            throw new IllegalArgumentException("Setup listener must be not null!");
        }

        // Only NAVER and GOOGLE create a service; TSTORE and any other market leave the field as
        // it was.
        GameInfoManager.Market market = Galvano.getMarket();

        Logger.d(TAG + " mActivity:" + mActivity + " AppId:" + GalvanoIabService.getInstance().gettAppId());
        Logger.d(TAG + " getMarketCode:" + market);

        if(market==GameInfoManager.Market.NAVER) {
            Logger.d(TAG + " getnAppCode:" + GalvanoIabService.getInstance().getnAppCode());
            // The IAP key is a secret, so only its presence is logged
            Logger.d(TAG + " getnIapKey:" + (GalvanoIabService.getInstance().getnIapKey() != null ? "<set>" : "null"));
            Logger.d(TAG + " getnPublicKey:" + GalvanoIabService.getInstance().getnPublicKey());
            mBillingService = new NStoreIabService(currentContext, GalvanoIabService.getInstance().getnAppCode(), GalvanoIabService.getInstance().getnIapKey(), GalvanoIabService.getInstance().getnPublicKey());
        }else if(market==GameInfoManager.Market.TSTORE) {
            // T store is not supported
        }else if(market==GameInfoManager.Market.GOOGLE) {
            mBillingService = new GoogleIabService(currentContext, GalvanoIabService.getInstance().getgPublicKey());
        }

        // With no service at this point, the listener gets code 9 at once and no initialisation is
        // attempted.
        if(mBillingService==null) {
            listener.onIabSetupFinished(new IabResult(9,"Not Supported Market. Please, Check your market code"));
            return;
        }

        // Success and failure both pass the store's own result through unchanged, so the listener
        // tells them apart only by that result.
        mBillingService.startIabService(new IIabCallback.OnInitListener() {
            @Override
            public void success(IabResult result) {
                Logger.d(TAG+"billingService startIabService Start!!!");
                listener.onIabSetupFinished(result);
            }

            @Override
            public void fail(IabResult result) {
                Logger.d(TAG+"billingService startIabService fail!!!");
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void launchPurchaseFlow(String sku, int price, String itemType, String extraData,
                                   final OnIabPurchaseFinishedListener listener
    ) {

        // Uses the shared service directly, so startSetup must have produced one; extraData goes
        // to the store as the last argument.
        mBillingService.launchPurchaseFlow(mActivity, sku, price, itemType, new IIabCallback.OnPurchaseListener() {
            @Override
            public void success(final IabPurchase purchase) {
                Logger.d(TAG + "requestSaveReceipt = %s", mUserKey);

                // The caller is notified only from this receipt-save callback: code 0 with an
                // empty message on server success, otherwise the server's code and response, with
                // the purchase attached either way.
                GalvanoIabService.getInstance().requestSaveReceipt(mUserKey, purchase,
                        new GalvanoEventReceiver() {
                            @Override
                            public void onSuccessEvent(GalvanoEvent evt, JSONObject response) {
                                Logger.d(TAG + "requestSaveReceipt onSuccessEvent = %s, response = %s", evt.name(), response);
                                listener.onIabPurchaseFinished(new IabResult(0, ""), purchase);
                            }

                            @Override
                            public void onFailedEvent(GalvanoEvent evt, int code, String response) {
                                Logger.d(TAG + "requestSaveReceipt onFailedEvent = %s, response = %s", evt.name(), response);
                                listener.onIabPurchaseFinished(new IabResult(code, response), purchase);
                            }
                        }
                );

                // Consumption is requested right after the save request is issued, without waiting
                // for its outcome, and its per-item results are ignored here.
                ArrayList<IabPurchase> purchases = new ArrayList<IabPurchase>();
                purchases.add(purchase);

                mBillingService.consume(purchases, new IIabCallback.OnConsumeListener() {
                    @Override
                    public void OnConsumeFinishedListener(List<IabPurchase> purchases, List<IabResult> result) {
                    }
                });

                Logger.d(TAG + "launchPurchaseFlow!!!");
            }

            @Override
            public void fail(IabResult result) {
                // On failure the store's result is forwarded with no purchase object.
                listener.onIabPurchaseFinished(result, null);
            }

            @Override
            public void cancelled(IabPurchase purchase) {
                Logger.d(TAG + "Cancelled!!!");
                // Cancellation is reported as code 1 and an owned item as code 7, each carrying
                // the store's purchase object.
                listener.onIabPurchaseFinished(new IabResult(1, ""), purchase);
            }

            @Override
            public void alreadyOwned(IabPurchase purchase) {
                listener.onIabPurchaseFinished(new IabResult(7, ""), purchase);
            }
        }, extraData);
    }

    public void queryInventory(boolean queryDetailsFlag, ArrayList<String> productIds,
                               final OnQueryInventoryFinishedListener listener
    ) {

        mBillingService.queryInventoryAsync(queryDetailsFlag, productIds, new IIabCallback.OnQueryInventoryListener() {
            @Override
            public void success(IabInventory inv) {
                Logger.d(TAG + "success Query Inventory");

                // Store success is replaced by a fixed code 0 result with message "success"; on
                // failure a null inventory is passed on.
                IabResult result = new IabResult(0,"success");
                listener.onQueryInventoryFinished(result,inv);
            }

            @Override
            public void fail(IabResult result) {
                Logger.d(TAG + "failed Query Inventory");

                listener.onQueryInventoryFinished(result, null);
            }
        });
    }

    public void queryInventory(final OnQueryInventoryFinishedListener listener) {
        // Asks for details and passes a null product list to the store service as is.
        queryInventory(true, null, listener);
    }

    public void consume(ArrayList<IabPurchase> itemList, final OnConsumeMultiFinishedListener listener) {
        // The purchase and result lists reach the listener exactly as the store returns them.
        mBillingService.consume(itemList, new IIabCallback.OnConsumeListener() {
            @Override
            public void OnConsumeFinishedListener(List<IabPurchase> purchases, List<IabResult> result) {
                listener.onConsumeMultiFinished(purchases,result);
            }
        });
    }

    public void callThirdpartyAPI() {
        mBillingService.callThirdpartyAPI(mActivity);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns the store service's answer unchanged.
        return mBillingService.handleActivityResult(requestCode,resultCode,data);
    }

    /**
     * True once startSetup has made a store service, which handleActivityResult needs.
     */
    public static boolean hasBillingService() {
        return mBillingService != null;
    }

    public void setResultActivity(Activity activity) {
        // Later purchase flows and third-party calls use this activity; the service created in
        // startSetup keeps the context it was given.
        mActivity = activity;
    }

    public void dispose() {
        // Stops the service with no callback, then clears the shared field, so every instance
        // needs a new startSetup before further calls.
        mBillingService.stopIabService(null);
        mBillingService = null;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * purchase is null when the store reports a failure.
         */
        void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<IabPurchase> purchases, List<IabResult> results);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, IabInventory inventory);
    }

    public interface OnRestoreItemsFinishedListener {
        void onRestoreItemsFinished(IabResult result, List<String> list);

    }
}
