/*
 * Stand-in for the AdMob SDK's AdRequest: a request with no targeting, and the error code that a
 * request without an ad gets.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
