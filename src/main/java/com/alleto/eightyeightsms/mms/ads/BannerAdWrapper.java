/*
 * Base for banner ads that places one ad view in a parent ViewGroup and relays load events to a
 * position listener. A subclass must call setView before attach; attach records group, position
 * and listener, detach removes the view and resets the position to -1. Subclasses call the
 * callbacks, which report the current position if a listener is attached, and all of these run
 * synchronized so a callback never sees a half-updated listener and position.
 */
package com.alleto.eightyeightsms.mms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

abstract public class BannerAdWrapper {
    private static final String TAG = "8sms/BannerAdWrapper";

    protected Context  mContext;
    protected String   mProvider;
    protected String   mAdUnitId;
    protected View     mView;

    private   ViewGroup mGroup;
    protected int      mPosition;
    private   AdPositionListener mListener;
    
    public BannerAdWrapper(Context activity, String tag, String adUnitId) {
        mContext = activity.getApplicationContext();
        mProvider = tag;
        mAdUnitId = adUnitId;
        // -1 means not attached to any position; detach restores it.
        mPosition = -1;
    }

    public View getView() {
        return mView;
    }

    public void setView(View v) {
        mView = v;
    }
    
    public void setVisibility(int visibility) {
        mView.setVisibility(visibility);
    }

    public synchronized void attach(ViewGroup group,
                                    AdPositionListener listener,
                                    int position) {
        boolean same = false;
        ViewParent parent = mView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup)parent;
            // Example: attach(g, l, 3) twice leaves the view in place; a later attach(g, l, 5)
            // removes it and re-adds it at the end of g with position 5.
            if ((parentViewGroup == group) && (mPosition == position)) {
                same = true;
            } else {
                // Remove from the group
                parentViewGroup.removeView(mView);
            }
        }
        mGroup = group;
        if (!same) {
            group.addView(mView);
            mPosition = position;
        }
        // The listener is replaced even when the view stays where it was.
        mListener = listener;
    }
    
    public synchronized void detach() {
        if (mGroup != null) {
            mGroup.removeView(mView);
            mGroup = null;
        } else {
            Log.e(TAG, "detach: mGroup is NULL");
        }
        mListener = null;
        mPosition = -1;
    }
    
    public void loadNewAd() {
    }
    
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**************************
     * callbacks from subclasses
     **************************/

    public synchronized void onAdLoaded() {
        if (mListener != null) {
            mListener.onAdLoaded(mPosition);
        }
    }

    public synchronized void onAdFailedToLoad(int errorCode) {
        if (mListener != null) {
            // just pass on a general failure notice
            mListener.onAdFailed(mPosition);
        }
    }

    public synchronized void onAdPositionReset() {
        if (mListener != null) {
            mListener.onAdPositionReset(mPosition);
        }
    }
    
}
