/*
 * Stand-in for the AdMob SDK's AdSize: the banner size the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** As wide as the screen, with the height of a banner. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
