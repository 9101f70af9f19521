/*
 * Stand-in for the MoPub SDK's banner view. No ad network is reachable here, so every load ends
 * in NO_FILL, reported to the listener on the main looper.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        public void onBannerLoaded(MoPubView banner);
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        public void onBannerClicked(MoPubView banner);
        public void onBannerExpanded(MoPubView banner);
        public void onBannerCollapsed(MoPubView banner);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerAdListener mBannerAdListener;
    private String mAdUnitId;

    public MoPubView(Context context) {
        this(context, null);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ad unit id is only stored here and read by nothing, while MoPub's view requests its ads
     * for that id.
     */
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mBannerAdListener != null) {
                    mBannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mBannerAdListener = null;
    }
}
