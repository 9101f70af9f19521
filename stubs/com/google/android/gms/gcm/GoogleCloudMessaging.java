/*
 * Stand-in for Google Cloud Messaging. Registration needs a network, as GCM's does, and gives an
 * id of its own; pushes arrive as com.google.android.c2dm.intent.RECEIVE broadcasts whose
 * message_type extra, when missing, means a plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (senderIds.length == 0 || network == null || !network.isConnected()) {
            throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
        }
        // Only the first sender id is used here. GCM registers the app for every sender given.
        return mContext.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
