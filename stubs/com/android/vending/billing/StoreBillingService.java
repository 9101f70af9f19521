/*
 * Stand-in for the store's In-app Billing service (API version 3, "inapp" products), which
 * Robolectric lacks. It sells from a catalogue it is given and answers unpaid: getPurchases lists
 * only what recordPurchase, a test's own call, has recorded. Bind it as the store's would be: a
 * service of the com.android.vending package answering BIND_ACTION (tests register it with
 * Robolectric's package manager and bind hooks).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> mPurchases = new LinkedHashMap<String, JSONObject>();

    public void addProduct(String productId, String price, String title, String description)
            throws JSONException {
        mCatalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("price", price).put("title", title).put("description", description));
    }

    /** Records that packageName bought productId, in purchaseState (0 bought, 1 canceled, 2 refunded). */
    public void recordPurchase(String packageName, String productId, int purchaseState)
            throws JSONException {
        long now = System.currentTimeMillis();
        // developerPayload is always empty here, while the store keeps the payload given to
        // getBuyIntent with the purchase it records.
        mPurchases.put(productId, new JSONObject().put("orderId", "order." + now)
                .put("packageName", packageName).put("productId", productId)
                .put("purchaseTime", now / 1000L).put("purchaseState", purchaseState)
                .put("developerPayload", "").put("purchaseToken", "token." + productId));
    }

    private static boolean supported(int apiVersion, String type) {
        // Only "inapp" passes, so "subs" gets RESULT_BILLING_UNAVAILABLE here, unlike the store,
        // which also sells subscriptions under this API.
        return apiVersion >= 3 && "inapp".equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            if (!supported(apiVersion, type)) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }
            ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
            if (ids == null) {
                return response(RESULT_DEVELOPER_ERROR);
            }
            ArrayList<String> details = new ArrayList<String>();
            for (String id : ids) {
                if (mCatalogue.containsKey(id)) {
                    details.add(mCatalogue.get(id).toString());
                }
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            if (!supported(apiVersion, type)) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }
            if (!mCatalogue.containsKey(sku)) {
                return response(RESULT_ITEM_UNAVAILABLE);
            }
            if (mPurchases.containsKey(sku) && mPurchases.get(sku).optInt("purchaseState") == 0) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
            Intent buy = new Intent(BUY_ACTION).setPackage(STORE_PACKAGE)
                    .putExtra("packageName", packageName).putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            Bundle bundle = response(RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this,
                    sku.hashCode(), buy, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        // continuationToken is ignored and no INAPP_CONTINUATION_TOKEN is returned, so all
        // purchases come back in one answer, unlike the store, which pages long lists with it.
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            if (!supported(apiVersion, type)) {
                return response(RESULT_BILLING_UNAVAILABLE);
            }
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (JSONObject purchase : mPurchases.values()) {
                if (packageName.equals(purchase.optString("packageName"))) {
                    items.add(purchase.optString("productId"));
                    data.add(purchase.toString());
                    // Each signature is empty here, unlike the store, which returns a Base64
                    // signature of each purchase's data made with the app's key.
                    signatures.add("");
                }
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
