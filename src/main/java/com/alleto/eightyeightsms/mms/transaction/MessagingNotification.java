package com.alleto.eightyeightsms.mms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.data.Contact;
import com.alleto.eightyeightsms.mms.pushbullet.PushbulletExtension;

/**
 * The notification for unread incoming messages.
 */
public class MessagingNotification {
    private static final String TAG = "8sms/MessagingNotificat";

    /** Passed as the thread id when no new message arrived, only a change to show. */
    public static final long THREAD_NONE = -2;

    /**
     * One fixed id, so each post replaces the last one and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 123;

    /**
     * Read by index below: 0 is the thread, 1 the address, 2 the body.
     */
    private static final String[] SMS_PROJECTION = new String[] {
            Sms.THREAD_ID, Sms.ADDRESS, Sms.BODY };
    private static final String UNREAD_SELECTION = Sms.READ + "=0";

    /**
     * One unread message: its thread, sender and text.
     */
    public static class NotificationInfo {
        public final long mThreadId;
        public final Contact mSender;
        public final String mMessage;

        public NotificationInfo(long threadId, Contact sender, String message) {
            mThreadId = threadId;
            mSender = sender;
            mMessage = message;
        }
    }

    /**
     * Posts the notification for the unread inbox messages, or cancels it when there are none. A
     * new message's thread (above 0) is mirrored to Pushbullet. isStatusMessage and
     * statusMessageUri tell of a delivery report, which changes only what is unread.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, long newMsgThreadId,
            boolean isStatusMessage, Uri statusMessageUri) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Newest first, so the first row is the latest unread message.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                Sms.Inbox.CONTENT_URI, SMS_PROJECTION, UNREAD_SELECTION, null, Sms.DATE + " DESC");
        int count = 0;
        NotificationInfo newest = null;
        NotificationInfo newestOfThread = null;
        if (c != null) {
            try {
                // The badge number covers every unread row, e.g. 5 unread rows show 5.
                count = c.getCount();
                while (c.moveToNext()) {
                    long threadId = c.getLong(0);
                    // Contacts are looked up for at most two rows: the newest overall and the
                    // newest of newMsgThreadId. The other rows are only counted.
                    if (newest == null || (newestOfThread == null && threadId == newMsgThreadId)) {
                        NotificationInfo info = new NotificationInfo(threadId,
                                Contact.get(context, c.getString(1)), c.getString(2));
                        if (newest == null) {
                            newest = info;
                        }
                        if (threadId == newMsgThreadId) {
                            newestOfThread = info;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        // No unread rows, or a failed query, clears the notification.
        if (newest == null) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher_smsmms)
                .setContentTitle(newest.mSender.getName())
                .setContentText(newest.mMessage)
                .setNumber(count)
                .build();
        nm.notify(NOTIFICATION_ID, notification);

        // THREAD_NONE (-2) and any other id of 0 or less never mirror. Neither does a new thread
        // whose messages are all read.
        if (newMsgThreadId > 0 && newestOfThread != null) {
            PushbulletExtension.mirrorMessage(context, newestOfThread);
        }
    }
}
