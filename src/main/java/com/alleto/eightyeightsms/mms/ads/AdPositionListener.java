package com.alleto.eightyeightsms.mms.ads;

// Interface for receiving messages about position in the ad rotation
public interface AdPositionListener {
    public void onAdLoaded(int position);
    public void onAdFailed(int position);
    public void onAdPositionReset(int position);
}
