/*
 * Stand-in for the Pushbullet app's messaging extension API, as this app meets it. The Pushbullet
 * app starts the extension service with ACTION_EXTENSION: EXTRA_TYPE "reply" carries
 * EXTRA_CONVERSATION_IDEN and EXTRA_MESSAGE, "dismiss" EXTRA_CONVERSATION_IDEN. mirrorMessage sends
 * a message to the Pushbullet app as an ACTION_MIRROR broadcast.
 */
package com.pushbullet.android.extension;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

public abstract class MessagingExtension extends Service {
    public static final String PUSHBULLET_PACKAGE = "com.pushbullet.android";
    public static final String ACTION_EXTENSION = "com.pushbullet.android.extension.MessagingExtension";
    public static final String ACTION_MIRROR = "com.pushbullet.android.extension.MIRROR_MESSAGE";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONVERSATION_IDEN = "conversation_iden";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_SENDER = "sender";
    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_ICON_URL = "icon_url";
    public static final String EXTRA_COLOR = "color";
    public static final String EXTRA_PACKAGE = "package";

    protected abstract void onMessageReceived(String conversationIden, String message);

    protected abstract void onConversationDismissed(String conversationIden);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXTENSION.equals(intent.getAction())) {
            String iden = intent.getStringExtra(EXTRA_CONVERSATION_IDEN);
            String type = intent.getStringExtra(EXTRA_TYPE);
            if ("reply".equals(type)) {
                onMessageReceived(iden, intent.getStringExtra(EXTRA_MESSAGE));
            } else if ("dismiss".equals(type)) {
                onConversationDismissed(iden);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows a message of a conversation in the Pushbullet app, which answers through
     * onMessageReceived and onConversationDismissed with the same conversationIden.
     */
    public static void mirrorMessage(Context context, String conversationIden, String sender,
            String message, Bitmap icon, String iconUrl, int color) {
        Intent intent = new Intent(ACTION_MIRROR);
        intent.setPackage(PUSHBULLET_PACKAGE);
        intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
        intent.putExtra(EXTRA_CONVERSATION_IDEN, conversationIden);
        intent.putExtra(EXTRA_SENDER, sender);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_ICON_URL, iconUrl);
        intent.putExtra(EXTRA_COLOR, color);
        context.sendBroadcast(intent);
    }
}
