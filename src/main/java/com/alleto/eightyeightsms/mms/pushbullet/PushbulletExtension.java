/*
 * Bridges a Pushbullet messaging extension to this app's conversations, with one preference (off
 * by default) gating every entry point. A conversation identifier is the thread id as a decimal
 * string: mirrorMessage writes it out from a notification, and the two callbacks parse it back to
 * find the conversation. Replies typed remotely are sent as SMS or as text-only MMS depending on
 * recipient count and length, dismissals mark the thread read, and incoming notifications are
 * mirrored with a sender label and an icon.
 */
package com.alleto.eightyeightsms.mms.pushbullet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsMessage;
import android.util.Log;

import com.pushbullet.android.extension.MessagingExtension;
import com.alleto.eightyeightsms.mms.MmsApp;
import com.alleto.eightyeightsms.mms.MmsConfig;
import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.data.ContactList;
import com.alleto.eightyeightsms.mms.data.Conversation;
import com.alleto.eightyeightsms.mms.hal.MSimTelephonyManager;
import com.alleto.eightyeightsms.mms.transaction.MessageSender;
import com.alleto.eightyeightsms.mms.transaction.MessagingNotification;
import com.alleto.eightyeightsms.mms.transaction.MmsTextMessageSender;
import com.alleto.eightyeightsms.mms.transaction.SmsMessageSender;
import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;

import opt.com.google.android.mms.MmsException;

/**
 * Pushbullet messaging extension.
 */
public class PushbulletExtension extends MessagingExtension {

    private static final String TAG = "8sms/PushbulletExtensio";
    
    /**
     * Shared gate for all three entry points; the preference defaults to false, so nothing is
     * sent, marked or mirrored until the user enables it.
     */
    public static boolean isPushbulletEnabled(Context context) {
        return MessagingPreferenceActivity.getBooleanPreference(context, 
                "pref_key_pushbullet", 
                false);
    }

    /**
     * Returns 0 for text that isn't a valid long, e.g. "abc" or null, so callers that require a
     * positive id simply ignore it; "42" yields 42.
     */
    private static long stringToLong(String s) {
        long l = 0;
        try {
            l = Long.parseLong(s);
        } catch (NumberFormatException e) {
            // ignore
        }
        return l;
    }

    @Override
    protected void onMessageReceived(String conversationIden, String message) {
        Log.v(TAG, "onMessageReceived(" + conversationIden + ", ...)");
        Context context = MmsApp.getApplication();
        // The preference is read on each callback, so turning it off stops remote replies from
        // being sent.
        if (isPushbulletEnabled(context)) {
            long threadId = stringToLong(conversationIden);
            // Only positive ids are looked up; 0 also stands for an unparsable identifier.
            if (threadId > 0) {
                Conversation con = Conversation.get(context, threadId, true);
                if (con != null) {
                    ContactList recipients = con.getRecipients();
                    
                    // Starts as SMS; group MMS applies only with more than one recipient and the
                    // preference on, otherwise message length alone decides.
                    boolean sendMms = false;
                    
                    // Group conversations go out as MMS when group MMS is enabled
                    if (recipients.size() > 1 && MessagingPreferenceActivity.getIsGroupMmsEnabled(context)) {
                        sendMms = true;
                    } else {
                        // Index 0 of calculateLength is the number of SMS segments; with a
                        // threshold of 4, a text needing 5 segments goes as MMS and one needing 4
                        // stays SMS. A threshold of 0 or less never switches.
                        int threshold = MmsConfig.getSmsToMmsTextThreshold();
                        // Switch to MMS when the text needs more SMS segments than the threshold
                        int segments = SmsMessage.calculateLength(message, false)[0];
                        
                        if (threshold > 0 && segments > threshold) {
                            sendMms = true;
                        }
                    }
                    
                    MessageSender sender;
                    // The MMS sender takes numbers from getNumbers(true) and the preferred data
                    // subscription; the SMS sender uses getNumbers() and the preferred SMS
                    // subscription.
                    if (sendMms) {
                        sender = new MmsTextMessageSender(context, recipients.getNumbers(true), message, 
                                threadId, MSimTelephonyManager.getDefault().getPreferredDataSubscription());
                    } else {
                        sender = new SmsMessageSender(context, recipients.getNumbers(), message, 
                                threadId, MSimTelephonyManager.getDefault().getPreferredSmsSubscription());
                    }
                    
                    // A send failure is only logged; the callback returns normally and nothing is
                    // reported back to Pushbullet.
                    try {
                        sender.sendMessage(threadId);
                    } catch (MmsException e) {
                        Log.e(TAG, "Failed to send message, threadId=" + threadId, e);
                    }
                }
            }
        }
    }

    @Override
    protected void onConversationDismissed(String conversationIden) {
        Log.v(TAG, "onConversationDismissed(" + conversationIden + ")");

        Context context = MmsApp.getApplication();
        if (isPushbulletEnabled(context)) {
            long threadId = stringToLong(conversationIden);
            if (threadId > 0) {
                Conversation con = Conversation.get(context, threadId, true);
                if (con != null) {
                    // Dismissing the mirrored conversation remotely marks the local thread as
                    // read.
                    con.markAsRead(true);
                }
            }
        }
    }

    public static void mirrorMessage(Context context, MessagingNotification.NotificationInfo info) {
        if (isPushbulletEnabled(context)) {
            // The thread id becomes the identifier that onMessageReceived and
            // onConversationDismissed later parse back with stringToLong.
            String conversationIden = String.valueOf(info.mThreadId);
            String sender = info.mSender.getName();
            
            Conversation con = Conversation.get(context, info.mThreadId, true);
            if (con != null) {
                int numRecipients = con.getRecipients().size();
                // Groups get a plural label built from the sender name and recipient count;
                // single-recipient threads, or a conversation that can't be loaded, keep the plain
                // name.
                if (numRecipients > 1) {
                    sender = context.getResources().getQuantityString(R.plurals.pushbullet_group_message_sender, numRecipients, sender, numRecipients);
                }
            }
            
            Bitmap icon = null;
            
            // Uses the contact's avatar bitmap when one is returned, otherwise the platform alert
            // icon, so an icon is always passed on.
            BitmapDrawable contactDrawable = (BitmapDrawable) info.mSender.getAvatar(context, null);
            
            if (contactDrawable != null) {
                icon = contactDrawable.getBitmap();
            } else {
                icon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_dialog_alert);
            }
            
            Log.v(TAG, "mirrorMessage(" + conversationIden + ", ...)");
            
            
            MessagingExtension.mirrorMessage(context, conversationIden, sender, 
                    info.mMessage, icon, null, 123);
        }
    }
}
