/*
 * Defines what each store's billing implementation offers: starting and stopping, an inventory
 * query, a purchase flow completed through handleActivityResult, and consumption, with outcomes
 * delivered to the IIabCallback listeners.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * A store's billing service.
 */
public interface IIabService {

    /**
     * In GoogleIabService this is true once the store connection exists, even if the
     * billing-support check failed.
     */
    boolean isIabServiceInitialized();

    void startIabService(IIabCallback.OnInitListener initListener);

    void stopIabService(IIabCallback.OnInitListener initListener);

    void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            IIabCallback.OnQueryInventoryListener queryInventoryListener);

    void launchPurchaseFlow(Activity activity, String sku, int price, String itemType,
            IIabCallback.OnPurchaseListener purchaseListener, String extraData);

    /**
     * Takes the result of the store's purchase screen; false when it isn't this service's.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener);

    void callThirdpartyAPI(Activity activity);
}
