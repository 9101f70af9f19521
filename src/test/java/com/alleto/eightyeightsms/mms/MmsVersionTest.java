/*
 * Tests MmsVersion on a Robolectric application. It covers first-run and upgrade handling of the
 * stored version code and of the components' enabled states. It also checks that the donation
 * status comes either from a cached MmsData value or from the billing service that BillingStore
 * installs, and that this status drives the analytics opt-out.
 */
package com.alleto.eightyeightsms.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.StoreBillingService;
import com.alleto.eightyeightsms.mms.transaction.PushReceiver;
import com.alleto.eightyeightsms.mms.transaction.SecondaryMmsReceiver;
import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;
import com.alleto.eightyeightsms.mms.ui.NoConfirmationSendService;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsVersionTest {
    private Application mApp;
    private SharedPreferences mPrefs;
    private PackageManager mPm;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        mPm = mApp.getPackageManager();
    }

    private void disable(Class<?> component) {
        // The last argument is the flags of setComponentEnabledSetting, and 0 passes none.
        mPm.setComponentEnabledSetting(new ComponentName(mApp, component),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    private int state(Class<?> component) {
        return mPm.getComponentEnabledSetting(new ComponentName(mApp, component));
    }

    @Test
    public void firstRunResetsComponentsAndStoresTheCode() {
        disable(PushReceiver.class);
        disable(NoConfirmationSendService.class);
        disable(SecondaryMmsReceiver.class);
        // Removing the stored code makes init treat the start as a first run.
        mPrefs.edit().remove("version_code").commit();
        MmsVersion.init(mApp);

        // A first run returns each component to the default state, the one its manifest gives.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(PushReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(NoConfirmationSendService.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(SecondaryMmsReceiver.class));
        assertEquals(1, MmsVersion.getVersionCode());
        assertEquals(1, mPrefs.getInt("version_code", -1));
    }

    @Test
    public void upgradeStepsUpToTheCurrentCodeAndLeavesComponents() {
        disable(PushReceiver.class);
        // A stored code of -3, below the current 1, is raised to 1 without touching component
        // states, so the disabled receiver stays disabled.
        mPrefs.edit().putInt("version_code", -3).commit();
        MmsVersion.init(mApp);
        assertEquals(1, mPrefs.getInt("version_code", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PushReceiver.class));

        // A stored code of 5, above the current 1, is left unchanged.
        mPrefs.edit().putInt("version_code", 5).commit();
        MmsVersion.init(mApp);
        assertEquals(5, mPrefs.getInt("version_code", -1));
    }

    @Test
    public void cachedDonationNeedsNoBilling() {
        // A cached value of 2 makes the refresh report a donation without binding billing, as the
        // empty list of bound connections shows, and analytics is opted out.
        MmsData.setInt(MmsVersion.DONATED, 2);
        MmsVersion.refreshDonateStatus();

        assertTrue(MmsVersion.hasDonated(false));
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        assertTrue(GoogleAnalytics.getInstance(mApp).getAppOptOut());
    }

    @Test
    public void withoutBillingTheCallersDefaultStands() {
        // With no billing service and nothing cached, hasDonated returns the default the caller
        // passes.
        assertTrue(MmsVersion.hasDonated(true));
        assertFalse(MmsVersion.hasDonated(false));
    }

    private void refresh() {
        MmsVersion.refreshDonateStatus();
        // Idling the main looper delivers the queued service connection, so the refresh completes
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void billingDecidesDonationAndAnalytics() throws Exception {
        StoreBillingService store = BillingStore.install(mApp);
        refresh();
        // With no purchases, hasDonated(true) is false, which shows billing overrode the default;
        // the one unbound connection shows the service was released after the query.
        assertFalse(MmsVersion.hasDonated(true));
        assertFalse(GoogleAnalytics.getInstance(mApp).getAppOptOut());
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());

        // Purchases recorded with a third argument of 1 or 2 do not count as a donation; the one
        // recorded with 0 below does, though its product id was never added.
        store.recordPurchase(mApp.getPackageName(), "d100", 1);
        store.recordPurchase(mApp.getPackageName(), "d200", 2);
        refresh();
        assertFalse(MmsVersion.hasDonated(true));

        store.recordPurchase(mApp.getPackageName(), "d50", 0);
        refresh();
        assertTrue(MmsVersion.hasDonated(false));
        assertTrue(GoogleAnalytics.getInstance(mApp).getAppOptOut());
    }

    @Test
    public void nonDonorWithAdsOffIsNotTracked() throws Exception {
        BillingStore.install(mApp);
        // Ads turned off for a user who has not donated also opts out of analytics.
        MessagingPreferenceActivity.setBooleanPreference(mApp, MmsAds.ENABLE_ADS, false);
        refresh();

        assertFalse(MmsVersion.hasDonated(true));
        assertTrue(GoogleAnalytics.getInstance(mApp).getAppOptOut());
    }
}
