/*
 * Tracks the installed version code and the user's donation status, and switches analytics opt-out
 * to match. init must run first: it stores the context every other method reads, records the
 * version code, and starts a donation check. The check uses a cached MmsData flag, or else binds
 * the in-app billing service, whose answer arrives later in sServiceConn. That callback sets the
 * shared sDonateStatus, calls configureAnalytics and unbinds. hasDonated reads the status and
 * falls back to the caller's default while it is still unknown.
 */
package com.alleto.eightyeightsms.mms;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.alleto.eightyeightsms.mms.transaction.PushReceiver;
import com.alleto.eightyeightsms.mms.transaction.SecondaryMmsReceiver;
import com.alleto.eightyeightsms.mms.ui.NoConfirmationSendService;
import com.alleto.eightyeightsms.mms.util.Iab;

import java.util.ArrayList;

public class MmsVersion {
    private static final String TAG = "8sms/MmsVersion";

    private final static int DONATED_UNKNOWN = -1;
    private final static int DONATED_NO = 0;
    private final static int DONATED_YES = 1;

    public static final String DONATED = "donated";
    private static final String VERSION_CODE = "version_code";

    private static Context sContext;
    private static int sDonateStatus;

    /**
     * One-shot connection: each bind made by refreshDonateStatus ends here. Zero donation
     * purchases gives DONATED_NO, and one or more gives DONATED_YES. When billing is unsupported
     * or the purchase list is null, sDonateStatus keeps its previous value and analytics are not
     * reconfigured.
     */
    private static ServiceConnection sServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            IInAppBillingService iabService = IInAppBillingService.Stub.asInterface(service);
            if (Iab.isBillingSupported(iabService)) {
                ArrayList<Iab.PurchaseInfo> purchases = Iab.getDonationPurchases(iabService);
                if (null != purchases) {
                    sDonateStatus = (purchases.size() < 1 ? DONATED_NO : DONATED_YES);
                    Log.v(TAG, "Donate status: " + sDonateStatus);
                    configureAnalytics();
                }
                else {
                    Log.e(TAG, "purchases is NULL");
                }
            }
            else {
                Log.e(TAG, "Billing service unavailable");
            }
            // Runs after every branch above, so the binding lasts for this one query only.
            sContext.unbindService(this);
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * sContext is assigned first because getVersionCode and update both read it. The status is
     * reset to unknown just before the refresh, so hasDonated returns the caller's default until
     * billing answers. The refresh is noisy so that a SecurityException from binding gets logged
     * at startup.
     */
    public static void init(Context context) {
        sContext = context;
        int code = getVersionCode();
        Log.v(TAG, "Version: " + code);
        update(code);
        Iab.init(context);

        MmsVersion.sDonateStatus = DONATED_UNKNOWN;
        refreshDonateStatus(true);
    }

    public static void refreshDonateStatus() {
        refreshDonateStatus(false);
    }

    /**
     * A positive cached flag settles the status at once with no binding. Otherwise the bind is
     * asynchronous and the result lands in sServiceConn.
     */
    public static void refreshDonateStatus(boolean noisy) {
        // First check the MmsData, which caches the donation status
        if (MmsData.getInt(DONATED, 0) > 0) {
            sDonateStatus = DONATED_YES;
            Log.v(TAG, "MmsData.donated status: " + sDonateStatus);
            configureAnalytics();
        }
        else {
            // Binding may throw a security exception; only log it when noisy
            try {
                sContext.bindService(Iab.getIabServiceIntent(), sServiceConn, Context.BIND_AUTO_CREATE);
            }
            catch (SecurityException se) {
                if (noisy) {
                    Log.e(TAG, "refreshDonateStatus", se);
                }
            }
        }
    }

    /**
     * While the status is unknown the switch matches nothing and the argument comes back
     * unchanged. So hasDonated(true) gives true until an answer arrives.
     */
    public static boolean hasDonated(boolean defaultStatus) {
        switch (sDonateStatus) {
            case DONATED_YES:
                defaultStatus = true;
                break;

            case DONATED_NO:
                defaultStatus = false;
                break;
        }
        return defaultStatus;
    }

    /**
     * Analytics are enabled only for a known non-donor with ads turned on. An unknown status is
     * treated like a donation and keeps the app opted out.
     */
    public static void configureAnalytics() {
        if (sDonateStatus == DONATED_NO && MmsAds.getAdEnabled(sContext)) {
            GoogleAnalytics.getInstance(sContext).setAppOptOut(false);
            MmsApp.getApplication().getTracker();
        }
        else {
            GoogleAnalytics.getInstance(sContext).setAppOptOut(true);
        }
    }

    public static long getFirstInstallTime() {
        long firstInstallTime = -1;
        try {
            PackageInfo packageInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException fall_thru) {
        }
        return firstInstallTime;
    }

    public static int getVersionCode() {
        int code = -1;
        try {
            PackageInfo packageInfo = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException fall_thru) {
        }
        return code;
    }

    private static void saveVersionCode(int value) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(VERSION_CODE, value);
        editor.apply();
    }

    private static void deleteVersionCode() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(VERSION_CODE);
        editor.apply();
    }

    /**
     * With a stored code, the value is stepped up one at a time and each step is written: stored 5
     * and new 7 writes 6, then 7. A stored code equal to or above the new one is left as is. With
     * no stored code this is a first run, so three components are reset to their manifest state
     * before the code is saved.
     */
    private static void update(int newCode) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
        if (sp.contains(VERSION_CODE)) {
            int previousCode = sp.getInt(VERSION_CODE, 0);
            while (previousCode < newCode) {
                ++previousCode;
                saveVersionCode(previousCode);
            }
        }
        else {
            Log.v(TAG, "Adding version_code to settings");

            // Reset these components to their manifest default enabled state
            PackageManager pm = sContext.getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(sContext, PushReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(sContext, NoConfirmationSendService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(sContext, SecondaryMmsReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

            saveVersionCode(newCode);
        }
    }
}
