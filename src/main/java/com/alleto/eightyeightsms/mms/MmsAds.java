package com.alleto.eightyeightsms.mms;

import android.content.Context;
import android.util.Log;

import com.alleto.eightyeightsms.mms.ads.AdUnitInfo;
import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;

/**
 * Ad settings: whether ads run and the banner rotation.
 */
public class MmsAds {
    private static final String TAG = "8sms/MmsAds";

    public static final String ENABLE_ADS = "pref_key_enable_ads";

    /**
     * Ads stay on unless the user turned the preference off; a missing value counts as on.
     */
    public static boolean getAdEnabled(Context context) {
        return MessagingPreferenceActivity.getBooleanPreference(context, ENABLE_ADS, true);
    }

    /**
     * Banners show only with ads on and no known donation.
     */
    public static boolean getBannerAdEnabled(Context context) {
        return getAdEnabled(context) && !MmsVersion.hasDonated(false);
    }

    /**
     * The banner rotation, tried in order: AdMob, then MoPub, then the static donate banner.
     */
    public static AdUnitInfo[] getBannerAdMediation() {
        // A new array on each call, so a caller may reorder or change it without touching anyone
        // else's copy.
        return new AdUnitInfo[] {
                new AdUnitInfo("admob", "banner"),
                new AdUnitInfo("mopub", "banner"),
                new AdUnitInfo("static", "donate")
        };
    }

    public static void onBannerAdLoaded() {
        Log.v(TAG, "onBannerAdLoaded");
    }
}
