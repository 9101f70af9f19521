/*
 * Stands in for a network banner with a locally inflated donation view, using a Handler to imitate
 * an ad provider's asynchronous load and periodic refresh. loadNewAd reports success on a later
 * handler turn and arms a 30-second timer; when it fires, doRefresh asks the attached listener to
 * reset the ad at its position. onResume rearms and onPause cancels that timer, and tapping the
 * banner opens AboutActivity.
 */
package com.alleto.eightyeightsms.mms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.ui.AboutActivity;

public class BannerAdStatic extends BannerAdWrapper implements View.OnClickListener {

    private static final String TAG = "8sms/BannerAdStatic";
    
    private View mAdView;
    private Handler mHandler;
    private Runnable mCallback;
    private Context mActivityContext;

    private final static long REFRESH_TIME = 30000L;
    
    public BannerAdStatic(Context context, String adUnitId) {
        super(context, TAG, adUnitId);
        mActivityContext = context;
        mHandler = new Handler();
        
        LayoutInflater layoutInflater =
            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdView = layoutInflater.inflate(R.layout.donate_banner_view, null, false);
        
        setView(mAdView);
        mAdView.setOnClickListener(this);
        
        mCallback = new Runnable() {
            public void run() {
                doRefresh();
            }
        };
    }
    
    @Override
    public void loadNewAd() {
        // Posting rather than calling onAdLoaded directly delivers the callback after loadNewAd
        // returns, as a network load would.
        mHandler.post(new Runnable() {
            public void run() {
                onAdLoaded();
            }
        });
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        mHandler.postDelayed(mCallback, REFRESH_TIME);
    }
    
    public void onResume() {
        scheduleRefresh();
    }
    
    public void onPause() {
        if (mCallback != null) {
            mHandler.removeCallbacks(mCallback);
        }
    }

    private void doRefresh() {
        // Drops any other pending copies of mCallback, for example one from loadNewAd plus one
        // from onResume, so only one reset goes out; the timer is not rearmed here.
        mHandler.removeCallbacks(mCallback);
        onAdPositionReset();
    }

    public void onClick(View v) {
        // Uses the saved activity context, since the application context in mContext would need a
        // new-task flag to start an activity.
        mActivityContext.startActivity(new Intent(mContext, AboutActivity.class));
    }

}
