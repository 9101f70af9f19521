/*
 * Hosts a rotation of banner ad wrappers inside an inflated gate view and decides which one is
 * shown. The container must call onCreate first and then forward lifecycle and display calls. The
 * first call that needs ads builds or restores a PersistableState from the app-wide MmsApp store,
 * so the active position, load status and display time outlive this view. Wrappers report back
 * through AdPositionListener: a failure moves loading to the next position, and a load shows that
 * ad and restarts the display clock. Once cumulative display time passes one minute, the rotation
 * restarts at position 0.
 */
package com.alleto.eightyeightsms.mms.ads;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alleto.eightyeightsms.mms.MmsAds;
import com.alleto.eightyeightsms.mms.MmsApp;
import com.alleto.eightyeightsms.mms.R;

import java.util.ArrayList;

public class BannerAd extends LinearLayout implements AdPositionListener {
    public static final boolean DEBUG = false;
    private static final String TAG = "8sms/BannerAd";

    private static final int STATUS_NEW = 1;
    private static final int STATUS_LOADED = 10;

    /**
     * 60,000 ms. Once more display time than this has built up, the next non-initial
     * markTimeDisplayed restarts the rotation.
     */
    private static final long BANNER_AD_CUMULATIVE_MAX_TIME = 1000L * 60L;

    /**
     * Shared between BannerAd instances through MmsApp under the key TAG + ':state'. The timing
     * methods lock on it while they change its fields.
     */
    private static class PersistableState {
        private int mStatus;
        private int mActive;        // The active adapter
        private AdUnitInfo[] mAdUnitInfos;  // The adapter rotation assignments
        private long mTimeDisplayed;// System clock time when the current ad began showing.  When this value is 0,
                                    // no ad is currently taking up display
        private long mCumulativeDisplayed;
    }

    private ViewGroup mGate;
    private PersistableState mPersist;      // State stored in the application instance
    private Handler mHandler;

    /**
     * Each list index equals the position that wrapper was attached with, which is the number
     * passed back in listener callbacks.
     */
    private ArrayList<BannerAdWrapper> mAdWrappers;

    public BannerAd(Context context) {
        super(context);
    }

    public BannerAd(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean mEnabled;   // Status of enabled defined by app
    private boolean mHidden;    // Status of hidden defined by app

    /**
     * Must run before any other call, since it creates the handler, gate and wrapper list those
     * calls use. mHidden starts from the view's current visibility.
     */
    public void onCreate(boolean enabledByAdsForCreatedFragment) {
        mEnabled = enabledByAdsForCreatedFragment;
        mHidden = View.VISIBLE != getVisibility();
        mHandler = new Handler();
        LayoutInflater layout = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        mGate = (ViewGroup) layout.inflate( R.layout.banner_ad_gate, null, false );
        mGate.setVisibility(mEnabled ? VISIBLE : GONE);
        addView(mGate);
        // This may contain 0, 1 or more
        mAdWrappers = new ArrayList<BannerAdWrapper>();
    }

    /**
     * Three cases. State already held by this view only reattaches the wrappers. State found in
     * the app store is adopted and attached. With neither, fresh state is built from the MmsAds
     * mediation list, every wrapper starts hidden, and the state is stored for later instances.
     */
    private void initOrRestore() {
        // First, use the state already held by this view
        if (null != mPersist) {
            attachAds();
        }
        // Next, see if we have the persisted state and attempt to read.
        // Otherwise, we must have never saved it before
        else {
            String sharedForModule = TAG + ":state";

            mPersist = (PersistableState) MmsApp.retrieve(sharedForModule);
            if (null == mPersist) {
                // Most banner ads operate via mediation
                mPersist = new PersistableState();
                mPersist.mStatus = STATUS_NEW;
                mPersist.mActive = 0;
                mPersist.mAdUnitInfos = MmsAds.getBannerAdMediation();
                mPersist.mTimeDisplayed = 0;
                mPersist.mCumulativeDisplayed = 0L;
                // Attach but hide all by default
                attachAds();
                for (int i = 0; i < mAdWrappers.size(); ++i) {
                    BannerAdWrapper wrapper = mAdWrappers.get(i);
                    wrapper.setVisibility(View.GONE);
                }

                // Store
                MmsApp.store(sharedForModule, mPersist);
            }
            else {
                attachAds();
            }
        }
    }

    private void attachAds() {
        mAdWrappers.clear();
        // j counts only the attached wrappers, so positions stay dense list indices.
        for (int i = 0, j = 0; i < mPersist.mAdUnitInfos.length; ++i) {
            BannerAdWrapper wrapper = getBannerAdWrapper(mPersist.mAdUnitInfos[i]);
            if (null != wrapper) {
                wrapper.attach(mGate, this, j++);
                mAdWrappers.add(wrapper);
            }
        }
    }

    /**
     * Wrappers are cached in MmsApp by AdUnitInfo.getKey, so an ad unit reuses the same wrapper
     * object across views. An unknown provider is logged and falls back to a static wrapper.
     */
    public BannerAdWrapper getBannerAdWrapper(AdUnitInfo adInfo) {
        BannerAdWrapper wrapper;

        // First, see if it's been stored already
        String sharedForAdUnit = adInfo.getKey();
        wrapper = (BannerAdWrapper) MmsApp.retrieve(sharedForAdUnit);

        // Not in app instance, so create and store
        if (null == wrapper) {
            // AdMob
            if ("admob".equals(adInfo.mProvider)) {
                wrapper = new BannerAdAdMob(mContext, adInfo.mAdUnitId);
            }
            // MoPub
            else if ("mopub".equals(adInfo.mProvider)) {
                wrapper = new BannerAdMoPub(mContext, adInfo.mAdUnitId, adInfo.mContextual);
            }
            // Explicitly catch static, though this shares the same
            // fall-through design
            else if ("static".equals(adInfo.mProvider)) {
                wrapper = new BannerAdStatic(mContext, adInfo.mAdUnitId);
            }
            // Log unknown type
            else {
                Log.e(TAG, "getBannerAdWrapper: Unknown provider: " + adInfo.mProvider);
                wrapper = new BannerAdStatic(mContext, adInfo.mAdUnitId);
            }
            MmsApp.store(sharedForAdUnit, wrapper);
        }
        return wrapper;
    }

    /**
     * Leaves the list intact; attachAds clears it before the next attach.
     */
    private void detachAds() {
        for (int i = 0; i < mAdWrappers.size(); ++i) {
            mAdWrappers.get(i).detach();
        }
    }

    // ----- Activity Lifecycle events forwarded by container -----
    public void onStart() {
    }

    public void onResume() {
        if (getEnabled()) {
            initOrRestore();

            // Status stays NEW until some wrapper reports a load, so this starts or retries
            // loading at the active position. mActive can equal the list size after every wrapper
            // has failed, hence the bound check.
            if (mPersist.mStatus == STATUS_NEW && mPersist.mActive < mAdWrappers.size()) {
                mAdWrappers.get(mPersist.mActive).loadNewAd();
            }

            if (!mHidden) {
                if (mPersist.mStatus == STATUS_LOADED && mPersist.mActive < mAdWrappers.size()) {
                    mAdWrappers.get(mPersist.mActive).onResume();
                    // Passing false keeps a start time that is already running. It may trigger a
                    // rotation reset if the one-minute limit was already passed.
                    markTimeDisplayed(false);
                }
                setVisibility(VISIBLE);
            }
            mGate.setVisibility(VISIBLE);
        }
        else {
            setVisibility(GONE);
        }
    }

    /**
     * Display time is banked before the wrapper pauses. mPersist can still be null here if ads
     * were never enabled while this view existed.
     */
    public void onPause() {
        updateTimeDisplayed();
        if (null != mPersist && mPersist.mActive < mAdWrappers.size()) {
            mAdWrappers.get(mPersist.mActive).onPause();
        }
        detachAds();
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    // ----- Activity display control events forwarded by container -----
    // n.b. enable/disable governs whether ads run at all, and show/hide toggles display

    public void enable() {
        mEnabled = true; 
        if (getEnabled()) {
            initOrRestore();

            if (mPersist.mStatus == STATUS_NEW && mPersist.mActive < mAdWrappers.size()) {
                mAdWrappers.get(mPersist.mActive).loadNewAd();
            }

            if (!mHidden) {
                if (mPersist.mStatus == STATUS_LOADED && mPersist.mActive < mAdWrappers.size()) {
                    mAdWrappers.get(mPersist.mActive).onResume();
                    markTimeDisplayed(false);
                }
                setVisibility(VISIBLE);
            }
            // Unlike onResume, this reveals the gate through showAds with a 2000 ms delay.
            showAds(2000);
        }
    }

    public boolean getEnabled() {
        // Both the flag set by the app and the MmsAds banner setting must be on.
        return mEnabled && MmsAds.getBannerAdEnabled(mContext);
    }

    public void disable() {
        // Banked while still enabled, since updateTimeDisplayed only counts then.
        updateTimeDisplayed();
        mEnabled = false;
        setVisibility(GONE);
    }

    public void hide() {
        if (getEnabled()) {
            initOrRestore();

            if (mPersist.mActive < mAdWrappers.size()) {
                mAdWrappers.get(mPersist.mActive).onPause();
            }

            // Stops the display clock so that hidden time does not count toward the one-minute
            // limit.
            updateTimeDisplayed();
        }
        setVisibility(GONE);
        mHidden = true;
    }

    public void show() {
        if (getEnabled()) {
            initOrRestore();

            setVisibility(VISIBLE);

            if (mPersist.mActive < mAdWrappers.size()) {
                mAdWrappers.get(mPersist.mActive).onResume();
                markTimeDisplayed(false);
            }
        }
        mHidden = false;
    }

    /**
     * true, used when a fresh ad loads, restarts the clock and zeroes the total. false starts the
     * clock only if it is stopped, and resets the rotation once the total is over the limit. For
     * example, 40 s shown, hidden, then 25 s shown and hidden gives 65,000 ms, so the next show
     * resets to position 0.
     */
    private void markTimeDisplayed(boolean initialTime) {
        if (getEnabled() && null != mPersist) {
            synchronized (mPersist) {
                if (initialTime || mPersist.mTimeDisplayed == 0) {
                    mPersist.mTimeDisplayed = System.currentTimeMillis();
                }
                if (initialTime) {
                    mPersist.mCumulativeDisplayed = 0L;
                }
                else if (mPersist.mCumulativeDisplayed > BANNER_AD_CUMULATIVE_MAX_TIME) {
                    adPositionReset();
                }
            }
        }
    }

    private void updateTimeDisplayed() {
        if (getEnabled() && null != mPersist) {
            synchronized (mPersist) {
                if (mPersist.mTimeDisplayed > 0) {
                    long now = System.currentTimeMillis();
                    // A non-positive delta, such as after the wall clock moved back, adds nothing.
                    // The start time is cleared either way, so the same interval is not added
                    // twice.
                    long delta = now - mPersist.mTimeDisplayed;
                    if (delta > 0) {
                        mPersist.mCumulativeDisplayed += delta;
                    }
                    mPersist.mTimeDisplayed = 0L;
                }
            }
        }
    }

    public void hideAds() {
        // INVISIBLE keeps the gate's layout space, unlike the GONE used for the whole view.
        mGate.setVisibility(INVISIBLE);
    }

    public void showAds(int delayMillis) {
        // Does nothing when the gate is already visible; a positive delay posts the change through
        // mHandler.
        if (mGate.getVisibility() != VISIBLE) {
            if (delayMillis <= 0) {
                mGate.setVisibility(VISIBLE);
            }
            else {
                mHandler.postDelayed( new Runnable() {
                    public void run() {
                        mGate.setVisibility(VISIBLE);
                    }
                }, delayMillis);
            }
        }
    }

    // Called by a BannerAdWrapper where once an ad has been loaded and can be shown
    @Override
    public void onAdLoaded(int adWrapperPosition) {
        // A load reported from a position that is not active is paused and hidden. Otherwise,
        // including when mActive is past the end of the list, the reporting wrapper becomes
        // active, is shown, and starts a fresh display total.
        if (mPersist.mActive != adWrapperPosition &&
            mPersist.mActive < mAdWrappers.size()) {
            mAdWrappers.get(adWrapperPosition).onPause();
            mAdWrappers.get(adWrapperPosition).setVisibility(GONE);
        }
        else {
            mPersist.mActive = adWrapperPosition;
            mAdWrappers.get(adWrapperPosition).onResume();
            mAdWrappers.get(adWrapperPosition).setVisibility(VISIBLE);
            MmsAds.onBannerAdLoaded();
            markTimeDisplayed(true);
            mPersist.mStatus = STATUS_LOADED;
            showAds(2000);
        }
    }

    // Called by BannerAdWrapper to indicate moving on to next wrapper
    @Override
    public void onAdFailed(int position) {
        mAdWrappers.get(position).setVisibility(GONE);
        // Advances to the next position. After the last one fails, for example position 2 of 3,
        // mActive becomes 3 and the range checks here and elsewhere skip any further load.
        mPersist.mActive = position + 1;
        if (mPersist.mActive < mAdWrappers.size()) {
            mAdWrappers.get(mPersist.mActive).loadNewAd();
        }
    }

    public void adPositionReset() {
        if (mPersist.mActive < mAdWrappers.size()) {
            onAdPositionReset(mPersist.mActive);
        }
    }

    @Override
    public void onAdPositionReset(int adWrapperPosition) {
        // Only the active position may reset. It is hidden unless it is position 0, which is
        // reloaded in place, and then loading restarts at position 0. mStatus is left unchanged.
        if (adWrapperPosition == mPersist.mActive) {
            // Position 0 is reloaded below, so only hide others
            if (adWrapperPosition != 0) {
                mAdWrappers.get(adWrapperPosition).setVisibility(GONE);
            }
            mPersist.mActive = 0;
            mAdWrappers.get(mPersist.mActive).loadNewAd();

        }
    }
}
