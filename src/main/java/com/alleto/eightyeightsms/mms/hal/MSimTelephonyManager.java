/*
 * Answers multi-SIM questions through one shared, stateless instance; each call asks the platform
 * again. isMultiSimEnabled needs MmsApp to have been created, since it gets the telephony service
 * from the application.
 */
package com.alleto.eightyeightsms.mms.hal;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alleto.eightyeightsms.mms.MmsApp;

/**
 * Multi-SIM facts of the device, answered by the platform's telephony and subscription managers.
 */
public class MSimTelephonyManager {
    private static final MSimTelephonyManager sInstance = new MSimTelephonyManager();

    private MSimTelephonyManager() {
    }

    public static MSimTelephonyManager getDefault() {
        return sInstance;
    }

    public boolean isMultiSimEnabled() {
        TelephonyManager tm = (TelephonyManager) MmsApp.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A phone with two SIM slots gives true; a single-slot phone gives false.
        return tm.getPhoneCount() > 1;
    }

    public int getPreferredDataSubscription() {
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    public int getPreferredSmsSubscription() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }
}
