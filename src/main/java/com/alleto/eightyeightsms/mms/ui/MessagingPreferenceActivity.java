package com.alleto.eightyeightsms.mms.ui;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The messaging settings, kept in the default SharedPreferences.
 */
public class MessagingPreferenceActivity extends PreferenceActivity {
    public static final String GROUP_MMS_MODE = "pref_key_mms_group_mms";
    public static final String MMSC = "pref_key_mmsc";

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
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
        return getStringPreference(context, MMSC, "");
    }
}
