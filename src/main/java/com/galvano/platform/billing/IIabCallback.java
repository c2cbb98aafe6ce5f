/*
 * Groups the listeners through which a billing service reports setup, inventory queries, purchases
 * and consumption, each with a success path and a failure carrying an IabResult.
 */
package com.galvano.platform.billing;

import java.util.List;

/**
 * The callbacks of a store's billing service.
 */
public interface IIabCallback {

    interface OnInitListener {
        void success(IabResult result);

        void fail(IabResult result);
    }

    interface OnQueryInventoryListener {
        void success(IabInventory inventory);

        void fail(IabResult result);
    }

    interface OnPurchaseListener {
        void success(IabPurchase purchase);

        void fail(IabResult result);

        void cancelled(IabPurchase purchase);

        /**
         * GoogleIabService passes null here and to cancelled, so implementations must accept a
         * null purchase.
         */
        void alreadyOwned(IabPurchase purchase);
    }

    interface OnConsumeListener {
        void OnConsumeFinishedListener(List<IabPurchase> purchases, List<IabResult> results);
    }
}
