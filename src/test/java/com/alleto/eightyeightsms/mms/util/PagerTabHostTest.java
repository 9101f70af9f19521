/*
 * Checks that PagerTabHost builds one tab per page of a ViewPager's adapter and keeps the current
 * tab and the current page in step in both directions. setUp builds the view tree a TabHost needs
 * before setup is called. Each test then sets an adapter on the pager and hands the pager to the
 * host.
 */
package com.alleto.eightyeightsms.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class PagerTabHostTest {
    private Activity mActivity;
    private PagerTabHost mHost;
    private ViewPager mPager;

    /**
     * A minimal adapter with a fixed page count whose titles are "Page " followed by the position.
     */
    private static class Pages extends PagerAdapter {
        private final int mCount;

        Pages(int count) {
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mHost = new PagerTabHost(mActivity);
        LinearLayout column = new LinearLayout(mActivity);
        // TabHost setup looks up its tab strip and content by the ids android.R.id.tabs and
        // android.R.id.tabcontent and throws if either is missing, so both views must be in the
        // host before setup(mPager) runs.
        TabWidget tabs = new TabWidget(mActivity);
        tabs.setId(android.R.id.tabs);
        FrameLayout content = new FrameLayout(mActivity);
        content.setId(android.R.id.tabcontent);
        column.addView(tabs);
        column.addView(content);
        mHost.addView(column);
        mPager = new ViewPager(mActivity);
        mActivity.setContentView(mHost);
    }

    @Test
    public void oneTabPerPageEachFollowingTheOther() {
        mPager.setAdapter(new Pages(3));
        mHost.setup(mPager);

        // Robolectric keeps a TabHost's tabs as specs, not views.
        ShadowTabHost host = shadowOf(mHost);
        // Three pages give the tags "0" to "2", so a tag "3" must not exist, and each tab's label
        // is its page title.
        assertNull(host.getSpecByTag("3"));
        assertEquals("Page 2", shadowOf(host.getSpecByTag("2")).getIndicatorLabel());
        // Selecting a tab moves the pager, and moving the pager selects the tab.
        mHost.setCurrentTab(2);
        assertEquals(2, mPager.getCurrentItem());
        mPager.setCurrentItem(1);
        assertEquals(1, mHost.getCurrentTab());
    }

    @Test
    public void adapterWithoutPagesIsRefused() {
        // An adapter with no pages makes setup throw IllegalArgumentException; reaching fail()
        // means it did not.
        mPager.setAdapter(new Pages(0));
        try {
            mHost.setup(mPager);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
