package com.alleto.eightyeightsms.mms.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Answers "respond via message" requests from the phone app; a first run resets it to its
 * manifest state.
 */
public class NoConfirmationSendService extends Service {
    private static final String TAG = "8sms/NoConfirmationSend";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand: " + (intent == null ? null : intent.getAction()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
