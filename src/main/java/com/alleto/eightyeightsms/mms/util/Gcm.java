package com.alleto.eightyeightsms.mms.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alleto.eightyeightsms.mms.MmsData;

import java.io.IOException;

/**
 * GCM registration, through which the WebSMS server pushes receipts and settings.
 */
public class Gcm {
    private static final String TAG = "8sms/Gcm";

    /** The GCM project number of the WebSMS server, which sends the pushes. */
    private static final String SENDER_ID = "000000000000";

    /**
     * This key is stored in MmsData. An empty value means not registered.
     */
    private static final String REGISTRATION_ID = "gcm_registration_id";

    /**
     * This request code returns the error dialog's resolution to the activity's onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public interface GcmRegistrationListener {
        public void onGcmRegistrationResult(boolean success);
    }

    /**
     * With showError, a problem the user can fix is shown in the Play services error dialog.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity, boolean showError) {
        // Any code other than SUCCESS returns false. The dialog appears only for errors the user
        // can resolve.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Google Play services unavailable: " + resultCode);
            if (showError && GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    public static boolean isRegistered() {
        return !TextUtils.isEmpty(getRegistrationId());
    }

    public static String getRegistrationId() {
        return MmsData.getString(REGISTRATION_ID, "");
    }

    /**
     * Registers with GCM and stores the id. Blocks: call it off the main thread.
     */
    public static boolean register(Context context) {
        try {
            // This does network I/O and throws IOException on failure. When it does, the
            // previously stored id is kept.
            String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
            // A new id replaces the one stored before.
            MmsData.setString(REGISTRATION_ID, registrationId);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "register", e);
            return false;
        }
    }

    /**
     * Registers on a worker thread; the listener hears the result on the main thread.
     */
    public static void registerInBackground(final Context context,
            final GcmRegistrationListener listener) {
        // The handler is tied to the main looper, so the listener runs on the main thread
        // whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread. If two calls overlap, the registration that finishes
        // last stores its id.
        new Thread(new Runnable() {
            public void run() {
                final boolean success = register(context);
                handler.post(new Runnable() {
                    public void run() {
                        // The listener must not be null. It is called on failure as well as
                        // success.
                        listener.onGcmRegistrationResult(success);
                    }
                });
            }
        }, TAG).start();
    }
}
