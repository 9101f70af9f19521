/*
 * Rebuilds a thread's recipients from the SMS provider on every call. get reads the address of
 * each SMS row of the thread, oldest first. It drops duplicates while keeping first-seen order,
 * and looks up each address as a Contact. markAsRead writes to the same rows and can then have
 * MessagingNotification rebuild the unread notification.
 */
package com.alleto.eightyeightsms.mms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.provider.Telephony.Sms;

import com.alleto.eightyeightsms.mms.transaction.MessagingNotification;

import java.util.LinkedHashSet;

/**
 * A message thread, with the recipients taken from its SMS rows.
 */
public class Conversation {
    private static final String[] ADDRESS_PROJECTION = new String[] { Sms.ADDRESS };
    /**
     * A single placeholder bound to the thread id; markAsRead adds a READ clause to it.
     */
    private static final String THREAD_SELECTION = Sms.THREAD_ID + "=?";

    /**
     * Kept for markAsRead, which runs after construction.
     */
    private final Context mContext;
    private final long mThreadId;
    private final ContactList mRecipients;

    private Conversation(Context context, long threadId, ContactList recipients) {
        mContext = context;
        mThreadId = threadId;
        mRecipients = recipients;
    }

    /**
     * Null when the thread has no messages. allowQuery false gives null too, since nothing is
     * cached.
     */
    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        if (!allowQuery) {
            return null;
        }
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), Sms.CONTENT_URI,
                ADDRESS_PROJECTION, THREAD_SELECTION, new String[] { Long.toString(threadId) },
                Sms.DATE + " ASC");
        if (c == null) {
            return null;
        }
        // Keeps first-seen order without repeats: rows from A, B, A give the recipients A, B.
        LinkedHashSet<String> addresses = new LinkedHashSet<String>();
        try {
            while (c.moveToNext()) {
                // A row without an address adds a null once, and Contact.get then gives a contact
                // without a name or number lookup.
                addresses.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        if (addresses.isEmpty()) {
            return null;
        }
        ContactList recipients = new ContactList();
        for (String address : addresses) {
            // One contacts query runs per distinct address.
            recipients.add(Contact.get(context, address));
        }
        return new Conversation(context, threadId, recipients);
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    /**
     * Marks every unread message of the thread read; with updateNotification the new message
     * notification is brought up to date as well.
     */
    public void markAsRead(boolean updateNotification) {
        ContentValues values = new ContentValues(1);
        values.put(Sms.READ, 1);
        // The READ=0 clause limits the write to unread rows of this thread. Only SMS rows are
        // touched.
        SqliteWrapper.update(mContext, mContext.getContentResolver(), Sms.CONTENT_URI, values,
                THREAD_SELECTION + " AND " + Sms.READ + "=0",
                new String[] { Long.toString(mThreadId) });
        if (updateNotification) {
            // With THREAD_NONE and no status message, the notification is rebuilt from what is
            // still unread. Nothing is mirrored to Pushbullet, since THREAD_NONE is not above 0.
            MessagingNotification.blockingUpdateNewMessageIndicator(mContext,
                    MessagingNotification.THREAD_NONE, false, null);
        }
    }
}
