/*
 * Describes one ad slot by provider, unit id and contextual flag, and can be passed in a Parcel.
 * getKey joins the fields into the string that BannerAd uses to cache the matching wrapper.
 */
package com.alleto.eightyeightsms.mms.ads;

import android.os.Parcel;
import android.os.Parcelable;

public class AdUnitInfo implements Parcelable {
    public String mProvider;
    public String mAdUnitId;
    public boolean mContextual;

    public AdUnitInfo(String provider, String adUnitId) {
        this(provider, adUnitId, false);
    }

    public AdUnitInfo(String provider, String adUnitId, boolean contextual) {
        mProvider = provider;
        mAdUnitId = adUnitId;
        mContextual = contextual;
    }

    /**
     * Provider admob, unit id u and contextual true give 'admob:u:c'; without the flag the key is
     * 'admob:u'.
     */
    public String getKey() {
        return mProvider + ":" + mAdUnitId + (mContextual? ":c" : "");
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor: provider, unit id, then the flag as 1 or
     * 0.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mProvider);
        out.writeString(mAdUnitId);
        out.writeInt(mContextual? 1 : 0);
    }

    public static final Parcelable.Creator<AdUnitInfo> CREATOR = new Parcelable.Creator<AdUnitInfo>() {
        public AdUnitInfo createFromParcel(Parcel in) {
            return new AdUnitInfo(in);
        }

        public AdUnitInfo[] newArray(int size) {
            return new AdUnitInfo[size];
        }
    };

    public AdUnitInfo(Parcel in) {
        mProvider = in.readString();
        mAdUnitId = in.readString();
        mContextual = in.readInt() != 0;
    }
}
