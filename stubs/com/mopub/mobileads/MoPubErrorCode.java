/*
 * Stand-in for the MoPub SDK's error codes: the one a load without an ad gets.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
