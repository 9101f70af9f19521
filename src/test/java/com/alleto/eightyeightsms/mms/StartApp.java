package com.alleto.eightyeightsms.mms;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.android.providers.telephony.SmsProvider;
import com.alleto.eightyeightsms.mms.websms.WebSmsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: Robolectric creates MmsApp from the manifest, the SMS provider
 * stand-in is registered, then the WebSMS settings screen opens and each preference it shows is printed. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        WebSmsActivity activity = Robolectric.setupActivity(WebSmsActivity.class);
        System.out.println(activity.getTitle());
        print(activity.getPreferenceScreen(), "  ");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle());
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
