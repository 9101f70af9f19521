/*
 * Stand-in for Google Analytics: keeps the app's opt-out and hands out trackers. Nothing is sent
 * anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private boolean mAppOptOut;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // A new application context replaces the instance and its opt-out here. The SDK keeps one
        // instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    /**
     * A tracker configured by the given xml resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
