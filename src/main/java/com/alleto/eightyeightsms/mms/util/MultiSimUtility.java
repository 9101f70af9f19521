package com.alleto.eightyeightsms.mms.util;

import android.content.Context;

import com.alleto.eightyeightsms.mms.hal.MSimTelephonyManager;

/**
 * Utilities for multi-SIM handling.
 */
public class MultiSimUtility {
    /**
     * Key for the originating subscription id.
     */
    public static final String ORIGIN_SUB_ID = "origin_sub_id";

    /**
     * @return returns the subscription to be used as the current data subscription
     * for this device.
     */
    public static int getCurrentDataSubscription(Context context) {
        // Single-SIM devices always report subscription 0.
        return MSimTelephonyManager.getDefault().isMultiSimEnabled()
                ? MSimTelephonyManager.getDefault().getPreferredDataSubscription()
                : 0;
    }
}
