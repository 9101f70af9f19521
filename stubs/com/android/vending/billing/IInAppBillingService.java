/*
 * Stand-in for the store's In-app Billing (version 3) interface, with the members the app calls.
 * The store's service runs in this process here, so Stub.asInterface takes the binder's local
 * interface and there is no cross-process proxy.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind the binder, or null when it is no billing service of this process.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, where a generated AIDL stub would wrap it in a
            // proxy.
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
