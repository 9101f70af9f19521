/*
 * Wraps the bound In-app Billing service interface for in-app products, always using API version 3
 * and the "inapp" item type. init stores the context and package name that every other method
 * reads, so it must run first. The caller binds the service using the Intent from
 * getIabServiceIntent and then passes the bound IInAppBillingService to the query methods. Those
 * methods read the RESPONSE_CODE from each returned Bundle and parse its JSON strings into SkuInfo
 * or PurchaseInfo objects, ordered by the caller's SKU list. They return null when the code is not
 * OK or the remote call throws.
 */
package com.alleto.eightyeightsms.mms.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate all logic to access and handle In-app-buy service.
 */
public class Iab {
    private static final String TAG = "8sms/Iab";

    /**
     * While false, every logging block guarded by this flag is skipped, so only the error logs in
     * the catch blocks are written.
     */
    private static final boolean DEBUG = false;

    /**
     * Set by init. getIabServiceIntent needs it for the PackageManager lookup, so calling that
     * method before init fails.
     */
    private static Context sContext;

    /**
     * Passed as the package argument to every billing call, so it is only valid after init.
     */
    private static String sPackageName;

    // IAB response and purchase state codes.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * getPurchases compares purchaseState against the literal 0, which equals this constant.
     * Changing the value here would not change that filter.
     */
    public static final int PURCHASE_STATE_PURCHASED = 0;

    public static final int PURCHASE_STATE_CANCELED = 1;

    public static final int PURCHASE_STATE_REFUNDED = 2;

    /**
     * Matches a space, then "(8sms", then any characters (the [\d\D] class matches anything,
     * including newlines), then a closing parenthesis. Because the match is greedy, "Coffee (8sms
     * Messaging)" becomes "Coffee" after the replace and trim.
     */
    private static String APP_NAME_SUFFIX_PATTERN = " \\(8sms[\\d\\D]*\\)";

    /**
     * The order of this list sets the order of results from getDonateSkuDetails and
     * getDonationPurchases, because both methods walk the requested list rather than the service
     * response.
     */
    public static final ArrayList<String> DONATE_SKUS = new ArrayList<String>();

    static {
        DONATE_SKUS.add("d40");
        DONATE_SKUS.add("d100");
        DONATE_SKUS.add("d200");
        DONATE_SKUS.add("d50");
        DONATE_SKUS.add("d300");
    }

    /**
     * Holds the first three donation SKUs, so only these are offered through
     * getPurchasibleSkuDetails.
     */
    public static final ArrayList<String> PURCHASIBLE_SKUS = new ArrayList<String>();

    static {
        PURCHASIBLE_SKUS.add("d40");
        PURCHASIBLE_SKUS.add("d100");
        PURCHASIBLE_SKUS.add("d200");
    }

    /**
     * Filled from one JSON entry of DETAILS_LIST. The title has the app-name suffix removed by
     * APP_NAME_SUFFIX_PATTERN.
     */
    public static class SkuInfo {
        public String productId;

        public String type;

        public String price;

        public String title;

        public String description;

        @Override
        public String toString() {
            return "productId=" + productId + " type=" + type + " price=" + price
                    + " title=" + title + " description=" + description;
        }
    }

    /**
     * Filled from one JSON entry of INAPP_PURCHASE_DATA_LIST. purchaseState holds one of the
     * PURCHASE_STATE_* codes.
     */
    public static class PurchaseInfo {
        public String orderId;
        public String packageName;
        public String productId;
        public int purchaseTime;
        public int purchaseState;
        public String developerPayload;
        public String purchaseToken;

        @Override
        public String toString() {
            return "orderId=" + orderId + " packageName=" + packageName 
                    + " productId=" + productId + " purchaseTime=" + purchaseTime
                    + " purchaseState=" + purchaseState + " developerPayload=" + developerPayload
                    + " purchaseToken=" + purchaseToken;
        }
    }

    /**
     * Must be called before any other method here, because the rest read sContext or sPackageName.
     */
    public static void init(Context context) {
        sContext = context;
        sPackageName = context.getPackageName();
    }

    public static String getPackageName() {
        return sPackageName;
    }

    /**
     * Returns the Intent to be used to bind the In-app Billing service.
     * 
     * @return the Intent needed to bind the In-app Billing service.
     */
    public static Intent getIabServiceIntent() {
        final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

        // Check the matching services to find the In-app Billing service.
        Intent result = null;

        // If more than one is found, the first one from a "com.android" package is used.
        PackageManager pm = sContext.getPackageManager();
        // Lists every installed service that answers the bind action. The loop below then picks an
        // explicit component instead of relying on an implicit intent.
        List<ResolveInfo> matchResolveInfos = pm.queryIntentServices(
                new Intent(BILLING_SERVICE_ACTION), 0);
        Iterator<ResolveInfo> resolveInfos = matchResolveInfos.iterator();
        while (resolveInfos.hasNext()) {
            ResolveInfo ri = resolveInfos.next();
            // Only services whose package name starts with "com.android" are accepted, and the
            // first such match wins.
            if (ri.serviceInfo != null && ri.serviceInfo.packageName.startsWith(
                    "com.android")) {
                result = new Intent(BILLING_SERVICE_ACTION);
                result.setClassName(ri.serviceInfo.packageName,
                        ri.serviceInfo.name);
                break;
            }
        }

        // No acceptable service was found. Every matched package/name pair is listed in the
        // exception message, and "{  }" appears when nothing matched.
        if (result == null) {
            // In-app Billing service is unavailable.
            String errorMsg = "";
            for (ResolveInfo ri : matchResolveInfos) {
                if (!TextUtils.isEmpty(errorMsg)) {
                    errorMsg += ", ";
                }
                errorMsg += ri.serviceInfo.packageName + "/" + ri.serviceInfo.name;
            }
            throw new SecurityException("Unable to find billing service from ("
                    + matchResolveInfos.size() + "): { " + errorMsg + " }");
        }

        return result;
    }

    /**
     * Returns true only when the service reports OK for version 3 in-app items. A RemoteException
     * is logged and yields false.
     */
    public static boolean isBillingSupported(IInAppBillingService iabService) {
        boolean isBillingSupported = false;
        try {
            int responseCode = iabService.isBillingSupported(3,
                    getPackageName(), "inapp");
            isBillingSupported = responseCode == BILLING_RESPONSE_RESULT_OK;
            if (DEBUG) {
                Log.d(TAG, "isBillingSupported()" + isBillingSupported);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "isBillingSupported()", e);
        }
        return isBillingSupported;
    }

    public static ArrayList<SkuInfo> getSkuDetails(ArrayList<String> skus, IInAppBillingService iabService) {
        /*
         * Returns skus' details (price, description, etc). skus is the list of
         * in-app products SKUs (for example, items owned for this app) Each of the list items has these keys: 
         *      [productId, type, price, title, description]
         */

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);
        // Starts at -1 so that a RemoteException, which leaves it unchanged, falls through to the
        // null return below.
        int code = -1;
        Bundle skuDetails = null;
        try {
            skuDetails = iabService.getSkuDetails(3, getPackageName(),
                    "inapp", querySkus);
            code = skuDetails.getInt("RESPONSE_CODE");
            if (DEBUG) {
                Log.d(TAG, "getSkuDetails(): code=" + code + " queried="
                        + skus + " response="
                        + skuDetails.getStringArrayList("DETAILS_LIST"));
            }

        } catch (RemoteException e) {
            Log.e(TAG, "getSkuDetails()", e);
        }

        if (code == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = skuDetails
                    .getStringArrayList("DETAILS_LIST");

            // Keyed by productId, so if two entries share an id the later one wins. An entry with
            // malformed JSON or a missing key is logged and skipped without failing the whole
            // list.
            HashMap<String, SkuInfo> skuDetailHashMap = new HashMap<String, SkuInfo>(
                    responseList.size());
            for (String thisResponse : responseList) {
                try {
                    JSONObject object = new JSONObject(thisResponse);
                    SkuInfo skuInfo = new SkuInfo();
                    skuInfo.productId = object.getString("productId");
                    skuInfo.type = object.getString("type");
                    skuInfo.price = object.getString("price");
                    // The title may carry an app name suffix like " (8sms ...)";
                    // we only want the real title, so remove the suffix.
                    skuInfo.title = object.getString("title")
                            .replaceAll(APP_NAME_SUFFIX_PATTERN, "").trim();
                    skuInfo.description = object.getString("description");
                    skuDetailHashMap.put(skuInfo.productId, skuInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "getSkuDetails: new JSONObject(): " + thisResponse, e);
                }
            }

            // Rebuilds the result in the order of skus and drops any SKU the service did not
            // return. For example, skus [d40, d100, d200] with details only for d200 and d40 gives
            // [d40, d200].
            ArrayList<SkuInfo> skuList = new ArrayList<SkuInfo>(skuDetailHashMap.size());
            for (String thisSku : skus) {
                SkuInfo thisSkuDetail = skuDetailHashMap.get(thisSku);
                if (thisSkuDetail != null) {
                    skuList.add(thisSkuDetail);
                }
            }
            if (DEBUG) {
                Log.d(TAG, "getSkuDetails(): list (" + skuList.size() + ")= " + skuList);
            }
            return skuList;
        } else {
            return null;
        }
    }

    public static ArrayList<SkuInfo> getDonateSkuDetails(IInAppBillingService iabService) {
        return getSkuDetails(DONATE_SKUS, iabService);
    }

    public static ArrayList<SkuInfo> getPurchasibleSkuDetails(IInAppBillingService iabService) {
        return getSkuDetails(PURCHASIBLE_SKUS, iabService);
    }

    /* This gets the "Buy Intent" from Google Play.
     * Starting it begins the in-app buy flow.
     */
    public static PendingIntent getBuyIntent(String sku, String developerPayload, IInAppBillingService iabService) {
        // Stays null unless the service answers OK.
        PendingIntent pendingIntent = null;
        int code = -1;
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = iabService.getBuyIntent(3,
                    getPackageName(), sku, "inapp", developerPayload);
            code = buyIntentBundle.getInt("RESPONSE_CODE");
            if (DEBUG) {
                Log.d(TAG, "getBuyIntent(): code=" + code + " sku=" + sku + " buyIntent="
                        + buyIntentBundle.getParcelable("BUY_INTENT"));
            }

        } catch (RemoteException e) {
            Log.e(TAG, "getBuyIntent()", e);
        }

        // BUY_INTENT is read only on OK. If the RemoteException path left the Bundle null, the
        // code is still -1, so the Bundle is never touched.
        if (code == BILLING_RESPONSE_RESULT_OK) {
            pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        }
        return pendingIntent;
    }

    public static ArrayList<PurchaseInfo> getDonationPurchases(IInAppBillingService iabService) {
        return getPurchases(DONATE_SKUS, iabService);
    }

    // Returns the purchased (not canceled or refunded) items among the given skus,
    // in the order of skus.
    public static ArrayList<PurchaseInfo> getPurchases(ArrayList<String> skus, IInAppBillingService iabService) {
        Bundle purchasedContents = null;
        // As in getSkuDetails, -1 marks a failed remote call and leads to the null return.
        int code = -1;
        try {
            purchasedContents = iabService.getPurchases(3, getPackageName(), "inapp", null);
            code = purchasedContents.getInt("RESPONSE_CODE");
            if (DEBUG) {
                Log.d(TAG, "getPurchases(): code=" + code + " skus=" + skus + " response="
                        + purchasedContents.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
            }

        } catch (RemoteException e) {
            Log.e(TAG, "hasPurchased()", e);
        }

        if (code == BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> responseList = purchasedContents
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            HashMap<String, PurchaseInfo> purchaseDetailHashMap = new HashMap<String, PurchaseInfo>(
                    responseList.size());
            for (String thisResponse : responseList) {
                try {
                    JSONObject object = new JSONObject(thisResponse);
                    PurchaseInfo PurchaseInfo = new PurchaseInfo();
                    PurchaseInfo.orderId = object.getString("orderId");
                    PurchaseInfo.packageName = object.getString("packageName");
                    PurchaseInfo.productId = object.getString("productId");
                    PurchaseInfo.purchaseTime = object.getInt("purchaseTime");
                    PurchaseInfo.purchaseState = object.getInt("purchaseState");
                    PurchaseInfo.developerPayload = object.getString("developerPayload");
                    PurchaseInfo.purchaseToken = object.getString("purchaseToken");
                    // A later purchase with the same productId replaces an earlier one. Malformed
                    // entries are logged and dropped.
                    purchaseDetailHashMap.put(PurchaseInfo.productId, PurchaseInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "getPurchases: new JSONObject(): " + thisResponse, e);
                }
            }

            ArrayList<PurchaseInfo> PurchaseInfoList = new ArrayList<PurchaseInfo>(
                    responseList.size());
            for (String thisSku : skus) {
                PurchaseInfo thisPurchaseDetail = purchaseDetailHashMap.get(thisSku);
                // Keeps only purchased items (state 0), ordered by skus. For example, purchases
                // d100 (state 0) and d40 (state 2) with the DONATE_SKUS list return just [d100].
                if (thisPurchaseDetail != null && thisPurchaseDetail.purchaseState == 0) {
                    PurchaseInfoList.add(thisPurchaseDetail);
                }
            }
            if (DEBUG) {
                Log.d(TAG, "getPurchases(): list (" + PurchaseInfoList.size() + ")= "
                        + PurchaseInfoList);
            }
            return PurchaseInfoList;
        } else {
            return null;
        }
    }

}
