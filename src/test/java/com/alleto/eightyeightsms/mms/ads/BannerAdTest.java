/*
 * Tests the banner that rotates through ad networks and falls back to a donate view, driven by the
 * calls a host activity makes: onCreate with an enabled flag, then onResume, onPause, hide, show,
 * enable and disable. No network fills here, so each enabled run settles on the donate view at
 * position 2 once the looper runs. Display time lives in a state object kept by MmsApp under a
 * string key, which the tests reach by reflection.
 */
package com.alleto.eightyeightsms.mms.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alleto.eightyeightsms.mms.MmsApp;
import com.alleto.eightyeightsms.mms.MmsData;
import com.alleto.eightyeightsms.mms.MmsVersion;
import com.alleto.eightyeightsms.mms.ui.AboutActivity;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    private Activity mActivity;
    private BannerAd mBanner;

    @Before
    public void setUp() {
        // A plain Activity hosts the banner; setContentView attaches it so its views belong to a
        // window.
        mActivity = Robolectric.setupActivity(Activity.class);
        mBanner = new BannerAd(mActivity);
        mActivity.setContentView(mBanner);
    }

    private void idle() {
        // The rotation advances only when queued main-looper work runs, so tests call this before
        // reading which view is shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The wrappers' views in the banner's gate, in rotation order. */
    private View wrapperView(int position) {
        return ((ViewGroup) mBanner.getChildAt(0)).getChildAt(position);
    }

    @Test
    public void networksWithoutFillFallThroughToTheDonateBanner() {
        mBanner.onCreate(true);
        mBanner.onResume();
        idle();

        // After idling, the network views at 0 and 1 are both GONE and only the donate view at 2
        // is VISIBLE.
        assertEquals(View.VISIBLE, mBanner.getVisibility());
        assertEquals(AdView.class, wrapperView(0).getClass());
        assertEquals(View.GONE, wrapperView(0).getVisibility());
        assertEquals(MoPubView.class, wrapperView(1).getClass());
        assertEquals(View.GONE, wrapperView(1).getVisibility());
        assertEquals(View.VISIBLE, wrapperView(2).getVisibility());
    }

    @Test
    public void disabledOrDonatedBannerIsGone() {
        // Created disabled, the banner stays GONE even when resumed.
        mBanner.onCreate(false);
        mBanner.onResume();
        assertEquals(View.GONE, mBanner.getVisibility());

        // The stored flag is reread through refreshDonateStatus before enabling; with it set,
        // enable and onResume still leave the banner GONE.
        MmsData.setInt(MmsVersion.DONATED, 1);
        MmsVersion.refreshDonateStatus();
        mBanner.enable();
        mBanner.onResume();
        assertEquals(View.GONE, mBanner.getVisibility());
    }

    @Test
    public void hideAndShow() {
        mBanner.onCreate(true);
        mBanner.onResume();
        idle();
        mBanner.hide();
        assertEquals(View.GONE, mBanner.getVisibility());
        mBanner.show();
        assertEquals(View.VISIBLE, mBanner.getVisibility());
    }

    @Test
    public void rotationRestartsAfterAMinuteOnDisplay() {
        mBanner.onCreate(true);
        mBanner.onResume();
        idle();
        // 61000 ms is just past a minute; after pause and resume the donate view is hidden again
        // until the looper runs, so the rotation started over.
        passWallClock(61000L);
        mBanner.onPause();
        mBanner.onResume();

        assertEquals(View.GONE, wrapperView(2).getVisibility());
        idle();
        assertEquals(View.VISIBLE, wrapperView(2).getVisibility());
    }

    /**
     * The banner times its display by the wall clock, which stands still here: moves the start
     * of the ad on display back instead.
     */
    private void passWallClock(long millis) {
        Object state = MmsApp.retrieve("8sms/BannerAd:state");
        long start = ReflectionHelpers.getField(state, "mTimeDisplayed");
        // Only a positive start is shifted; otherwise the call does nothing. Example: a start of
        // 50000 moved by 10000 becomes 40000, reading as 10 s already shown.
        if (start > 0) {
            ReflectionHelpers.setField(state, "mTimeDisplayed", start - millis);
        }
    }

    @Test
    public void timeWhileDisabledIsNotCountedAsDisplay() {
        mBanner.onCreate(true);
        mBanner.onResume();
        idle();
        passWallClock(10000L);
        mBanner.disable();
        passWallClock(100000L);
        mBanner.enable();
        mBanner.hide();

        long displayed = ReflectionHelpers.getField(MmsApp.retrieve("8sms/BannerAd:state"),
                "mCumulativeDisplayed");
        // 10 s pass while enabled and 100 s while disabled, so the total must include the first
        // stretch but not the second: at least 10000 and under 100000.
        assertTrue("displayed " + displayed, displayed >= 10000L && displayed < 100000L);
    }

    @Test
    public void donateBannerClickOpensAbout() {
        mBanner.onCreate(true);
        mBanner.onResume();
        idle();
        // The donate view at position 2 takes the click and starts AboutActivity from the host
        // activity.
        wrapperView(2).performClick();

        Intent about = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
    }
}
