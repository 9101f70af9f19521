/*
 * Banner wrapper backed by an AdMob AdView that fills its parent and uses smart banner sizing.
 * Load, resume, pause and destroy are passed straight to the AdView.
 */
package com.alleto.eightyeightsms.mms.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdAdMob extends BannerAdWrapper implements AdMobAdListenerBridge.Receiver {
    private static final String TAG = "8sms/BannerAdAdMob";
    private AdView mAdView;

    public BannerAdAdMob(Context context, String adUnitId) {
        super(context, TAG, adUnitId);
        mAdView = new AdView(mContext);
        mAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setView(mAdView);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(mAdUnitId);
    }

    /**
     * The base attach runs first. Each attach then installs a new bridge that points at this
     * object, so AdView events arrive here as Receiver calls.
     */
    public synchronized void attach(ViewGroup container, AdPositionListener listener, int position) {
        super.attach(container, listener, position);
        mAdView.setAdListener(new AdMobAdListenerBridge(this));
    }

    @Override
    public void loadNewAd() {
        // Initiate a generic request to load it with an ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous. The outcome comes back through the listener set in attach, so
        // attach must run first for the result to be seen.
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
    }

    /**
     * Opened, left-application and closed events are ignored.
     */
    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
