/*
 * Handles two broadcasts against the SMS content provider. For the sent action, the row named by
 * the intent's data uri gets its type set to sent or failed from the broadcast's result code. For
 * an incoming message, the parts in the intent are joined into one body and inserted into the
 * inbox as unread. The new row is then queried back for its thread id, which is passed to the new
 * message notification update.
 */
package com.alleto.eightyeightsms.mms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Moves a sent message to the sent or failed box by its result, and stores an incoming message in
 * the inbox before the new message notification is updated.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "8sms/SmsReceiver";

    public static final String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";

    private static final String[] THREAD_ID_PROJECTION = new String[] { Sms.THREAD_ID };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MESSAGE_SENT_ACTION.equals(action)) {
            // getResultCode is the result set on the sent broadcast; any code other than RESULT_OK
            // marks the row failed.
            int type = (getResultCode() == Activity.RESULT_OK)
                    ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_FAILED;
            Log.v(TAG, "onReceive: " + intent.getData() + " result " + getResultCode());
            ContentValues values = new ContentValues(1);
            values.put(Sms.TYPE, type);
            // The selection and its arguments are null because the data uri addresses the one
            // message row, so only that row's type changes.
            SqliteWrapper.update(context, context.getContentResolver(), intent.getData(), values,
                    null, null);
        } else if (Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
            SmsMessage[] msgs = Sms.Intents.getMessagesFromIntent(intent);
            // A delivery with no parsed parts leaves nothing to store, and the address and sent
            // time below are read from the first part.
            if (msgs == null || msgs.length == 0 || msgs[0] == null) {
                return;
            }
            StringBuilder body = new StringBuilder();
            // A long message arrives as several parts in order; for example, parts "Hel" and "lo"
            // are stored as the one body "Hello".
            for (SmsMessage msg : msgs) {
                body.append(msg.getDisplayMessageBody());
            }
            ContentValues values = new ContentValues(5);
            values.put(Sms.ADDRESS, msgs[0].getDisplayOriginatingAddress());
            values.put(Sms.BODY, body.toString());
            // DATE is when this device stored the message, and DATE_SENT is the timestamp carried
            // by the first part.
            values.put(Sms.DATE, System.currentTimeMillis());
            values.put(Sms.DATE_SENT, msgs[0].getTimestampMillis());
            values.put(Sms.READ, 0);
            Uri uri = SqliteWrapper.insert(context, context.getContentResolver(),
                    Sms.Inbox.CONTENT_URI, values);
            // Without a stored row there is no thread to look up, so the notification is not
            // updated.
            if (uri == null) {
                Log.e(TAG, "onReceive: cannot store the message");
                return;
            }
            // THREAD_NONE stays if the query gives no cursor or the cursor has no row.
            long threadId = MessagingNotification.THREAD_NONE;
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    THREAD_ID_PROJECTION, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        threadId = c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            // The thread id of the message just stored is passed on, or THREAD_NONE when it could
            // not be read.
            MessagingNotification.blockingUpdateNewMessageIndicator(context, threadId, false, null);
        }
    }
}
