/*
 * Reads and writes single values in a private SharedPreferences file named mms_data, reached
 * through the application object, so MmsApp.onCreate must have run first. Setters use apply, which
 * changes the in-memory value at once and writes to disk in the background.
 */
package com.alleto.eightyeightsms.mms;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values pushed by the server, such as the WebSMS account and the donation count, kept apart from
 * the user's settings.
 */
public class MmsData {
    private static final String PREFS_NAME = "mms_data";

    /**
     * Looked up on each call. Reading a key with a type other than the one it was written with
     * makes SharedPreferences throw ClassCastException.
     */
    private static SharedPreferences getPrefs() {
        return MmsApp.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }
}
