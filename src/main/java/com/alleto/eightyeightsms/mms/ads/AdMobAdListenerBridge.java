/*
 * Adapts the AdMob AdListener class to the Receiver interface, so a class that already has a
 * superclass can still get ad events. Each callback is passed on unchanged, and dropped when no
 * receiver was given.
 */
package com.alleto.eightyeightsms.mms.ads;

import com.google.android.gms.ads.AdListener;

public class AdMobAdListenerBridge extends AdListener {
    public interface Receiver {
        public void onAdLoaded();
        public void onAdFailedToLoad(int errorCode);
        public void onAdOpened();
        public void onAdLeftApplication();
        public void onAdClosed();
    }

    /**
     * Set only through the package-private constructor; a null receiver makes every callback a
     * no-op.
     */
    Receiver mReceiver;

    AdMobAdListenerBridge(Receiver r) {
        mReceiver = r;
    }

    @Override
    public void onAdLoaded() {
        if (null != mReceiver) {
            mReceiver.onAdLoaded();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (null != mReceiver) {
            mReceiver.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public void onAdOpened() {
        if (null != mReceiver) {
            mReceiver.onAdOpened();
        }
    }

    @Override
    public void onAdLeftApplication() {
        if (null != mReceiver) {
            mReceiver.onAdLeftApplication();
        }
    }

    @Override
    public void onAdClosed() {
        if (null != mReceiver) {
            mReceiver.onAdClosed();
        }
    }
}
