package com.alleto.eightyeightsms.mms.ui;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alleto.eightyeightsms.mms.hal.MSimTelephonyManager;
import com.alleto.eightyeightsms.mms.transaction.MessageSender;
import com.alleto.eightyeightsms.mms.transaction.SmsMessageSender;

import java.util.ArrayList;

import opt.com.google.android.mms.MmsException;

/**
 * Answers "respond via message" requests from the phone app: sends the text to the numbers of
 * the sms:/smsto: uri without asking. A first run resets it to its manifest state.
 */
public class NoConfirmationSendService extends Service {
    private static final String TAG = "8sms/NoConfirmationSend";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand: " + (intent == null ? null : intent.getAction()));
        // A null intent or any other action sends nothing, but the start is still stopped.
        if (intent != null && TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
            sendReply(intent.getData(), intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        // stopSelf(startId) stops the service only when this was the latest start, so a request
        // that came in later is not cut off.
        stopSelf(startId);
        // The service is not restarted after being killed, so an unfinished reply is not retried.
        return START_NOT_STICKY;
    }

    private void sendReply(Uri uri, String message) {
        // More than one recipient is separated by ',' or ';'.
        ArrayList<String> dests = new ArrayList<String>();
        if (uri != null && uri.getSchemeSpecificPart() != null) {
            // For example, "smsto:555 1234; 555 9876;" gives two numbers. Empty pieces from
            // doubled or trailing separators are dropped.
            for (String dest : uri.getSchemeSpecificPart().split("[,;]")) {
                String number = dest.trim();
                if (!TextUtils.isEmpty(number)) {
                    dests.add(number);
                }
            }
        }
        // With no text or no number, nothing is sent and the user is not told.
        if (TextUtils.isEmpty(message) || dests.isEmpty()) {
            Log.w(TAG, "sendReply: nothing to send to " + uri);
            return;
        }
        // Thread 0: the provider files each message in the thread of its address.
        MessageSender sender = new SmsMessageSender(this, dests.toArray(new String[dests.size()]),
                message, 0, MSimTelephonyManager.getDefault().getPreferredSmsSubscription());
        try {
            // A failed send is only logged, and the caller gets no result.
            sender.sendMessage(0);
        } catch (MmsException e) {
            Log.e(TAG, "Failed to send the reply to " + uri, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only runs when started and cannot be bound.
        return null;
    }
}
