package com.alleto.eightyeightsms.mms.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

/**
 * A PagerTabHost provides a title bar that displays tabs corresponding to pages in a ViewPager.
 * The selected tab is the tab for the current page in the ViewPager.
 * Clicking on a tab changes the current page of the ViewPager.
 */
public class PagerTabHost extends TabHost implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "8sms/PagerTabHost";
    private PagerAdapter mAdapter;
    private ViewPager mPager;
    private Context mContext;

    public PagerTabHost(Context context) {
        this(context, null);
    }

    public PagerTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public interface CustomTabIndicators {
        // Set the indicator of tab number i.
        public void setTabIndicator(TabSpec tab, int i);
    }

    /**
     * Without custom indicators, each tab shows the adapter's page title.
     */
    public void setup(ViewPager vp) {
        setup(vp, null);
    }

    /**
     * Does not currently support dragging tabs, invalidating tabs, or changing tabs.
     */
    public void setup(ViewPager vp, CustomTabIndicators customTabs) {
        // TabHost needs setup() before any addTab() call.
        super.setup();
        mPager = vp;
        mAdapter = mPager.getAdapter();
        if (mAdapter != null && mAdapter.getCount() > 0) {
            TabWidget tw = this.getTabWidget();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // The tag is the page index as text, and onTabChanged() parses it back into a
                // position.
                TabSpec tab = newTabSpec("" + i);
                if (customTabs != null) {
                    customTabs.setTabIndicator(tab, i);
                } else {
                    tab.setIndicator(mAdapter.getPageTitle(i));
                }
                // The ViewPager shows the real pages. TabHost still requires content per tab, so
                // each tab gets an empty placeholder view.
                tab.setContent(new TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return new View(mContext);
                    }
                });
                this.addTab(tab);
            }
            tw.setStripEnabled(true);
            // Listeners are attached only after every tab exists, so building the tabs never moves
            // the pager.
            setOnTabChangedListener(this);
            mPager.setOnPageChangeListener(this);
            // Brings the selected tab in line with the pager's current page at start.
            onPageSelected(mPager.getCurrentItem());
        } else {
            // An adapter with no pages would leave the host with no tabs, so it is rejected.
            throw new IllegalArgumentException("View pager has no adapter or no pages.");
        }
    }

    @Override
    public void onTabChanged(String name) {
        // index is same as position in this case. Use as tag instead.
        try {
            int index = Integer.parseInt(name);
            mPager.setCurrentItem(index, false);
        } catch (NumberFormatException e) {
            // Do nothing.
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing.
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab in step when the page changes by swiping.
        setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing.
    }
}
