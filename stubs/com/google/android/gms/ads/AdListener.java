/*
 * Stand-in for the AdMob SDK's AdListener (no ad network is reachable here): the callbacks that
 * an AdView makes, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
