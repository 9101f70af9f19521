package com.alleto.eightyeightsms.mms;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

/**
 * The application: sets up the configuration, version tracking and the MMSC table, and keeps
 * objects that must outlive views.
 */
public class MmsApp extends Application {
    private static final String TAG = "8sms/MmsApp";

    private static MmsApp sMmsApp;

    /**
     * Lives only as long as the process; nothing kept here survives a restart.
     */
    private final HashMap<String, Object> mStore = new HashMap<String, Object>();
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls below, so getApplication answers for anything they reach, such
        // as MmsData.
        sMmsApp = this;

        // Must come first: the WebSMS and ad code read its values.
        MmsConfig.init(this);
        // Must come before anything that reads the donation status.
        MmsVersion.init(this);
        // Must come before any MmscInfo.getMmscSetting call.
        MmscInfo.init(this);
    }

    public static MmsApp getApplication() {
        return sMmsApp;
    }

    /**
     * Keeps a value for as long as the application runs.
     */
    public static void store(String key, Object value) {
        // HashMap is not synchronized, so callers on several threads must guard it themselves.
        // Before onCreate, sMmsApp is null and this throws a NullPointerException.
        sMmsApp.mStore.put(key, value);
    }

    public static Object retrieve(String key) {
        return sMmsApp.mStore.get(key);
    }

    /**
     * Synchronized so two threads cannot each build a tracker; the first one built is kept for the
     * app's life.
     */
    public synchronized Tracker getTracker() {
        if (null == mTracker) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);
        }
        return mTracker;
    }

    /**
     * The network's country, else the SIM's, else the locale's.
     */
    public String getCurrentCountryIso() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        // Upper-cased in Locale.US so the result does not vary with the user's locale, e.g. "us"
        // gives "US". It may still be empty when the locale has no country.
        return iso.toUpperCase(Locale.US);
    }
}
