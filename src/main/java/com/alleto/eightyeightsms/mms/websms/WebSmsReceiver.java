/*
 * Forwards every broadcast it receives to WebSmsService under a wake lock, flagging the intent
 * with EXTRA_WEB_SMS_RECEIVER, and reports success to ordered-broadcast senders.
 */
package com.alleto.eightyeightsms.mms.websms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WebSmsReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly specify that WebSmsService will handle the intent.
        intent.setClass(context, WebSmsService.class);
        intent.putExtra(WebSmsService.EXTRA_WEB_SMS_RECEIVER, true);
        // Start the service.
        startWakefulService(context, intent);

        if (isOrderedBroadcast())
            setResultCode(Activity.RESULT_OK);
    }
}
