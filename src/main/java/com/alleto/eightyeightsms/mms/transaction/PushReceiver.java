package com.alleto.eightyeightsms.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver of WAP push (MMS notification) intents; a first run resets it to its manifest state.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "8sms/PushReceiver";

    /**
     * Only logs the intent's action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive: " + intent.getAction());
    }
}
