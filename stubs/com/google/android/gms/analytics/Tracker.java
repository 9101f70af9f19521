/*
 * Stand-in for a Google Analytics tracker, made from its xml configuration.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final int mConfigResId;

    Tracker(int configResId) {
        mConfigResId = configResId;
    }
}
