/*
 * Stand-in for Google Play's in-app billing service (a billing service this program can't have):
 * the calls of its binder, as the program's GoogleIabService makes them.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 when the type of billing is supported for the package. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** DETAILS_LIST: the JSON of the store's items among ITEM_ID_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    /** BUY_INTENT: the store's purchase screen for the sku, which answers with the purchase. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: the package's owned purchases. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // Only a local binder works here; AIDL's generated Stub wraps any other in a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
