package com.alleto.eightyeightsms.mms.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.alleto.eightyeightsms.mms.websms.WebSmsActivity;
import com.alleto.eightyeightsms.mms.websms.WebSmsService;

import java.util.ArrayList;

import opt.com.google.android.mms.MmsException;

/**
 * Sends a text as SMS to each recipient: the row goes to the outbox, then out through WebSMS when
 * it is enabled and signed in, else through the platform's SmsManager. Either way the sent intent
 * reaches SmsReceiver, which moves the row on.
 */
public class SmsMessageSender implements MessageSender {
    private static final String TAG = "8sms/SmsMessageSender";

    protected final Context mContext;
    protected final String[] mDests;
    protected final String mMessageText;
    protected final long mThreadId;
    protected final int mSubscription;

    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId,
            int subscription) {
        mContext = context;
        mDests = dests;
        mMessageText = msgText;
        mThreadId = threadId;
        mSubscription = subscription;
    }

    /**
     * The SmsManager of the sender's subscription, or the default one when it names none.
     */
    protected SmsManager getSmsManager() {
        // An invalid id such as -1 falls back to the default SmsManager.
        return SubscriptionManager.isValidSubscriptionId(mSubscription)
                ? SmsManager.getSmsManagerForSubscriptionId(mSubscription)
                : SmsManager.getDefault();
    }

    public void sendMessage(long token) throws MmsException {
        // Checked before anything is stored, so a bad call leaves no outbox rows.
        if (mMessageText == null || mDests == null || mDests.length == 0) {
            throw new MmsException("Null message body or no recipients.");
        }
        // Decided once per call, so every recipient goes the same way.
        boolean webSms = WebSmsActivity.getWebSmsEnabled(mContext) &&
                WebSmsService.isSendingPossible(mContext);
        // One outbox row per recipient. A failure midway leaves the earlier recipients' rows
        // stored and already handed on.
        for (String dest : mDests) {
            ContentValues values = new ContentValues(7);
            values.put(Sms.ADDRESS, dest);
            values.put(Sms.BODY, mMessageText);
            // Milliseconds here, unlike the seconds of the MMS header.
            values.put(Sms.DATE, System.currentTimeMillis());
            // Outgoing rows are marked read so they never count as unread.
            values.put(Sms.READ, 1);
            values.put(Sms.THREAD_ID, mThreadId);
            if (webSms) {
                // WebSmsService.isWebSms reads this mark when the server's receipts arrive.
                values.put(Sms.SERVICE_CENTER, "websms");
            }
            Uri uri = SqliteWrapper.insert(mContext, mContext.getContentResolver(),
                    Sms.Outbox.CONTENT_URI, values);
            if (uri == null) {
                throw new MmsException("Cannot store the message for " + dest);
            }
            // The row's URI is the intent's data, so SmsReceiver knows which row to move.
            Intent sent = new Intent(SmsReceiver.MESSAGE_SENT_ACTION, uri, mContext, SmsReceiver.class);
            // Intents that differ in data are distinct, so each row gets its own PendingIntent
            // despite request code 0.
            PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0, sent, 0);
            Log.v(TAG, "sendMessage: " + uri + (webSms ? " via WebSMS" : ""));
            if (webSms) {
                WebSmsService.sendTextMessage(mContext, (int) ContentUris.parseId(uri), dest,
                        mMessageText, sentIntent);
            } else {
                SmsManager smsManager = getSmsManager();
                // Splits by the SMS segment limit, e.g. a 200-character GSM text becomes parts of
                // 153 and 47.
                ArrayList<String> parts = smsManager.divideMessage(mMessageText);
                // Only the last part reports, so the row moves once the whole text is out.
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(parts.size());
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(i == parts.size() - 1 ? sentIntent : null);
                }
                // No delivery intents are passed, so no delivery report comes back through here.
                smsManager.sendMultipartTextMessage(dest, null, parts, sentIntents, null);
            }
        }
    }
}
