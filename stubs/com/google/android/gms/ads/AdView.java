/*
 * Stand-in for the AdMob SDK's AdView. No ad network is reachable here, so every load ends in
 * "no fill", reported to the listener on the main looper as the SDK reports it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * An unset ad size or ad unit id goes unchecked here. The SDK throws IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** No ad is ever shown here, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }
}
