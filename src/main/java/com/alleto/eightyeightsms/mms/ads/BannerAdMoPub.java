/*
 * Adapts a MoPubView banner to the BannerAdWrapper contract so callers drive it like any other
 * banner. The constructor inflates the banner, gives it to the base class as its view and
 * registers itself as the banner's listener; loading and destroying pass straight to MoPub, and
 * its load callbacks go to the base class's listener.
 */
package com.alleto.eightyeightsms.mms.ads;

import android.content.Context;
import android.view.LayoutInflater;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.alleto.eightyeightsms.mms.R;

public class BannerAdMoPub extends BannerAdWrapper implements MoPubView.BannerAdListener {

    private static final String TAG = "8sms/BannerAdMoPub";
    
    private MoPubView mMoPubView;
    private boolean   mContextual;
    
    public BannerAdMoPub(Context context, String adUnitId, boolean contextual) {
        super(context, TAG, adUnitId);

        mContextual = contextual;
        
        LayoutInflater layoutInflater =
            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMoPubView = (MoPubView)layoutInflater.inflate(R.layout.mopub_banner_view, null, false);
        setView(mMoPubView);
        mMoPubView.setAdUnitId(mAdUnitId);
        mMoPubView.setBannerAdListener(this);
    }
    
    public void loadNewAd() {
        mMoPubView.loadAd();
    }

    public void onDestroy() {
        mMoPubView.destroy();
    }

    // BannerAdListener
    public void onBannerCollapsed(MoPubView view) { }
    public void onBannerExpanded(MoPubView view) { }
    public void onBannerClicked(MoPubView view) { }

    public void onBannerLoaded(MoPubView view) {
        onAdLoaded();
    }


    public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
        // Only the enum ordinal is passed up, and the base class discards it and reports a general
        // failure for the current position.
        onAdFailedToLoad(errorCode.ordinal());
    }

}
