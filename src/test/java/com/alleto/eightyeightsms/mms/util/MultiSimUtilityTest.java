/*
 * Checks which data subscription MultiSimUtility reports for one and for two phone slots, and that
 * a NullItemLoadedFuture is done as soon as it is built.
 */
package com.alleto.eightyeightsms.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class MultiSimUtilityTest {
    @Test
    public void dataSubscriptionIsZeroOnOneSimElseThePlatformDefault() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The platform default stays 3 throughout and only the phone count changes, so 0 with one
        // slot shows the default is ignored there.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3);
        shadowOf(tm).setPhoneCount(1);
        assertEquals(0, MultiSimUtility.getCurrentDataSubscription(app));

        shadowOf(tm).setPhoneCount(2);
        assertEquals(3, MultiSimUtility.getCurrentDataSubscription(app));
    }

    @Test
    public void nullFutureIsAlreadyDone() {
        assertTrue(new NullItemLoadedFuture().isDone());
    }
}
