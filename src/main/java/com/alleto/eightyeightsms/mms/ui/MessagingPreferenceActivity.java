/*
 * Shows the settings screen from the preferences XML with a banner ad as the list's footer, and
 * passes each lifecycle step on to that banner. The static helpers read and write the default
 * shared preferences, so other code can read the same settings without this screen. Examples are
 * the group MMS switch and the chosen MMSC entry.
 */
package com.alleto.eightyeightsms.mms.ui;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.alleto.eightyeightsms.mms.MmsAds;
import com.alleto.eightyeightsms.mms.MmsTheme;
import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.ads.BannerAd;

/**
 * The messaging settings, kept in the default SharedPreferences, and the app's launcher screen,
 * with a banner ad below the list.
 */
public class MessagingPreferenceActivity extends PreferenceActivity {
    /**
     * Key of the group MMS switch; getIsGroupMmsEnabled treats a missing value as on.
     */
    public static final String GROUP_MMS_MODE = "pref_key_mms_group_mms";
    /**
     * Key whose value getMmscHash returns; MmscInfoTest stores a url, proxy and port joined by '|'
     * under it.
     */
    public static final String MMSC = "pref_key_mmsc";

    private BannerAd mBannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MmsTheme.setTheme(this);
        MmsTheme.setIcon(this);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        mBannerAd = new BannerAd(this);
        // Whether the banner is enabled is read once, at creation, from MmsAds.
        mBannerAd.onCreate(MmsAds.getBannerAdEnabled(this));
        // As a footer, the banner scrolls in at the end of the preference list.
        getListView().addFooterView(mBannerAd);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBannerAd.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBannerAd.onResume();
    }

    @Override
    protected void onPause() {
        // The banner is paused, stopped and destroyed before the superclass call, the reverse of
        // start and resume, which forward after it.
        mBannerAd.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mBannerAd.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mBannerAd.onDestroy();
        super.onDestroy();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        // apply updates the in-memory values at once, so the getters see the change before it
        // reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setStringPreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getIsGroupMmsEnabled(Context context) {
        return getBooleanPreference(context, GROUP_MMS_MODE, true);
    }

    /**
     * The hash of the chosen MmscInfo entry; empty for the default.
     */
    public static String getMmscHash(Context context) {
        // The default "" stands for no choice; MmscInfoTest shows that "" selects the first table
        // entry.
        return getStringPreference(context, MMSC, "");
    }
}
