/*
 * Runs the web SMS account and message operations on the IntentService worker thread.
 * onHandleIntent maps each action string to a handler, which builds form parameters, calls the web
 * API through apiRequest and then reacts to the numeric error code with toasts, local broadcasts
 * or credential changes. Every successful response passes through apiResponsePostProcess, which
 * stores the returned number, key and billing balances in MmsData; isSignedIn later checks that
 * stored number and key against the line1 number. Outgoing texts enter through sendTextMessage and
 * report back through the caller's PendingIntent. Later GCM pushes update delivery status, or fire
 * a sent result to SmsReceiver, for rows whose service-center column is "websms".
 */
package com.alleto.eightyeightsms.mms.websms;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony.Sms;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alleto.eightyeightsms.mms.MmsAds;
import com.alleto.eightyeightsms.mms.MmsConfig;
import com.alleto.eightyeightsms.mms.MmsData;
import com.alleto.eightyeightsms.mms.MmsVersion;
import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.transaction.MessagingNotification;
import com.alleto.eightyeightsms.mms.transaction.SmsReceiver;
import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;
import com.alleto.eightyeightsms.mms.util.Gcm;
import com.alleto.eightyeightsms.mms.util.HttpApiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSmsService extends IntentService {

    /**
     * Also used as the worker thread name, because the constructor passes it to the IntentService
     * super constructor.
     */
    private static final String TAG = "8sms/WebSmsService";
    private static final boolean DEBUG = false;

    /**
     * Column order matters: index 1 (SERVICE_CENTER) is the "websms" marker that isWebSms checks,
     * and index 2 (DATE) is read as the message's extraId, both by sendMessageAction and by
     * isWebSms.
     */
    private static final String[] ID_SERVICE_CENTER_PROJECTION = new String[] { Sms._ID, Sms.SERVICE_CENTER, Sms.DATE };
    /**
     * Delivery receipts write through this URI with the SMS id appended, rather than through
     * Sms.CONTENT_URI.
     */
    private static final Uri SMS_STATUS_URI = Uri.parse("content://sms/status");

    /**
     * Each of these action strings selects one branch in onHandleIntent; any other action does no
     * work but still causes a refresh broadcast.
     */
    public static final String ACTION_SEND_MESSAGE = "com.alleto.eightyeightsms.mms.websms.SEND_MESSAGE";
    public static final String ACTION_REGISTER = "com.alleto.eightyeightsms.mms.websms.REGISTER";
    public static final String ACTION_AUTH_TOKEN = "com.alleto.eightyeightsms.mms.websms.AUTH_TOKEN";
    public static final String ACTION_AUTH_PASSWORD = "com.alleto.eightyeightsms.mms.websms.AUTH_PASSWORD";
    public static final String ACTION_DEAUTH = "com.alleto.eightyeightsms.mms.websms.DEAUTH";
    public static final String ACTION_QUERY = "com.alleto.eightyeightsms.mms.websms.QUERY";
    public static final String ACTION_OTK = "com.alleto.eightyeightsms.mms.websms.OTK";

    /**
     * Boolean extra marking intents that arrived through WebSmsReceiver; only those are handed
     * back to completeWakefulIntent after handling.
     */
    public static final String EXTRA_WEB_SMS_RECEIVER = "WebSmsReceiver";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_OTK = "otk";
    /**
     * Read only by queryAction; it decides whether a missing connection produces a toast.
     */
    public static final String EXTRA_NOISY = "noisy";

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the handlers can
     * broadcast to WebSmsActivity without a null check.
     */
    private LocalBroadcastManager mBroadcaster;

    /**
     * A message whose what is this value and whose obj is a String is shown as literal text; any
     * other what value is treated as a string resource id.
     */
    public static final int SHOW_STRING = 0;

    /**
     * The resource id travels as msg.what, so handleMessage resolves it with getString.
     */
    private void showToast(int resId) {
        mToastHandler.sendEmptyMessage(resId);
    }

    private void showToast(String string) {
        mToastHandler.sendMessage(mToastHandler.obtainMessage(SHOW_STRING, string));
    }

    /**
     * Toasts are posted through this Handler, which is created along with the service, so they are
     * not shown from the IntentService worker thread that runs the actions.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = null;
            if (msg.what == SHOW_STRING && msg.obj instanceof String) {
                message = (String) msg.obj;
            } else {
                message = getString(msg.what);
            }

            if (message != null) {
                Toast.makeText(WebSmsService.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Sets an explicit component, so the intent reaches WebSmsReceiver as a broadcast instead of
     * starting the service directly. The caller's intent object is modified in place.
     */
    public static void startWebSmsService(Context context, Intent intent) {
        intent.setClass(context, WebSmsReceiver.class);

        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    public WebSmsService() {
        super(TAG);
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo returns null) as well as
     * when the active network is not connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // Api response wrapper
    public class ApiResponse {

        // error codes
        public static final int NO_CONNECTION = -1;
        /**
         * OK (0) is the value that success() tests. The other codes reuse the Linux errno names
         * and numbers, e.g. EINVAL 22 and ENOSPC 28.
         */
        public static final int OK = 0;
        public static final int EIO = 5;
        public static final int EACCES = 13;
        public static final int EINVAL = 22;
        public static final int ENETUNREACH = 101;
        public static final int ENOSPC = 28;
        public static final int EALREADY = 114;
        public static final int EINPROGRESS = 115;

        /**
         * Null when no request was made or no JSON came back; errorCode maps that case to
         * NO_CONNECTION.
         */
        public JSONObject mData;

        public ApiResponse(JSONObject data) {
            mData = data;
        }

        /**
         * A response with no "error" key also counts as NO_CONNECTION. Example: {"error":22} gives
         * EINVAL, while {} and null both give -1.
         */
        public int errorCode() {
            return (mData != null) ? mData.optInt("error", NO_CONNECTION) : NO_CONNECTION;
        }

        public boolean success() {
            return errorCode() == 0;
        }

        public JSONObject getJSON() {
            return mData;
        }

        @Override
        public String toString() {
            return (mData != null) ? mData.toString() : "null";
        }

    }

    /**
     * When there is no network the HTTP call is skipped, json stays null and the result is
     * NO_CONNECTION. Otherwise "context=0" is appended to the caller's list and posted to the base
     * URL plus "/" plus api, e.g. ".../sms/send". Post-processing runs only on OK. The noisy flag
     * only controls the no-connection toast; every other error is left for the caller to report.
     */
    private ApiResponse apiRequest(String api, List<NameValuePair> data, boolean noisy) {
        JSONObject json = null;
        if (isNetworkAvailable(this)) {
            if (data == null) {
                data = new ArrayList<NameValuePair>();
            }
            data.add(new BasicNameValuePair("context", "0"));
            json = HttpApiUtils.jsonRequest(MmsConfig.getWebSmsApiUrl() + "/" + api, data,
                    1, true);
        }
        ApiResponse response = new ApiResponse(json);
        int error = response.errorCode();
        if (error == ApiResponse.OK) {
            apiResponsePostProcess(response);
        } else if (error == ApiResponse.NO_CONNECTION && noisy) {
            showToast(R.string.web_sms_no_connection);
        }
        return response;
    }

    /**
     * Three independent try blocks, so a response without a user section can still update billing,
     * and a missing billed section does not undo the free one. A JSONException in any block is
     * ignored.
     */
    private void apiResponsePostProcess(ApiResponse response) {
        JSONObject json = response.getJSON();
        try {
            // The key is saved only inside this branch, so a key is never stored without a
            // non-empty user.number. The number is written both as the stored API number and,
            // through WebSmsActivity.setLine1Number, as the line1 number, which keeps isSignedIn
            // consistent.
            String number = json.getJSONObject("user").getString("number");
            if (!TextUtils.isEmpty(number)) {
                MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, number);
                WebSmsActivity.setLine1Number(this, number);

                String key = json.getString("key");
                if (!TextUtils.isEmpty(key)) {
                    MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, key);
                }
            }
        } catch (JSONException e) {
        }
        try {
            // The balance is written before the expiry is read, so a section that has a balance
            // but no expiry still updates the balance.
            JSONObject billingFree = json.getJSONObject("billing").getJSONObject("free");
            if (billingFree != null) {
                MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_FREE_BALANCE, billingFree.getString("balance"));
                MmsData.setInt(WebSmsActivity.WEB_SMS_LINE1_FREE_EXPIRY, billingFree.getInt("expiry"));
            }
        } catch (JSONException e) {
        }
        try {
            JSONObject billingBilled = json.getJSONObject("billing").getJSONObject("billed");
            if (billingBilled != null) {
                MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_BILLED_BALANCE, billingBilled.getString("balance"));
                MmsData.setInt(WebSmsActivity.WEB_SMS_LINE1_BILLED_EXPIRY, billingBilled.getInt("expiry"));
            }
        } catch (JSONException e) {
        }
    }


    // IntentService entry point
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Every action except a GCM receive, including an unrecognised one, ends with an
        // ACTION_REFRESH local broadcast.
        boolean sendBroadcast = true;
        boolean fromReceiver = intent.getBooleanExtra(EXTRA_WEB_SMS_RECEIVER, false);

        if (ACTION_SEND_MESSAGE.equals(action)) {
            // Registration is requested on every send, before sendMessageAction checks
            // Gcm.isRegistered().
            Gcm.register(this); // Ask for GCM registration
            sendMessageAction(intent);
        } else if (ACTION_REGISTER.equals(action)) {
            registerAction(intent);
        } else if (ACTION_AUTH_TOKEN.equals(action)) {
            authTokenAction(intent);
        } else if (ACTION_AUTH_PASSWORD.equals(action)) {
            authPasswordAction(intent);
        } else if (ACTION_DEAUTH.equals(action)) {
            deauthAction(intent);
        } else if (ACTION_QUERY.equals(action)) {
            queryAction(intent);
        } else if (ACTION_OTK.equals(action)) {
            otkAction(intent);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            sendBroadcast = false;
            gcmMessageHandler(intent);
        }

        // Sent after the handler returns, so WebSmsActivity sees whatever the handler stored in
        // MmsData.
        if (sendBroadcast) {
            mBroadcaster.sendBroadcast(new Intent(WebSmsActivity.ACTION_REFRESH));
        }

        // Done last, after the handler and the refresh broadcast have finished.
        if (fromReceiver) {
            WebSmsReceiver.completeWakefulIntent(intent);
        }
    }


    // Message senders
    private void registerAction(Intent intent) {
        // Registration uses the line1 number held by WebSmsActivity, not the stored API number,
        // since no API number exists yet.
        String number = WebSmsActivity.getLine1Number(this);

        if (TextUtils.isEmpty(number)) {
            Log.v(TAG, "registerAction: Empty number. Do nothing.");
            return;
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("number", number));

        ApiResponse response = apiRequest("number/register", data, true);
        switch (response.errorCode()) {
            case ApiResponse.OK:
                // On success the activity is told to wait for the token that authTokenAction will
                // submit.
                mBroadcaster.sendBroadcast(new Intent(WebSmsActivity.ACTION_WAIT_TOKEN));
                break;
            // No toast here, because apiRequest was called noisy and has already shown the
            // no-connection toast.
            case ApiResponse.NO_CONNECTION:
                break;
            case ApiResponse.EINVAL:
                showToast(R.string.web_sms_invalid_number);
                break;
            case ApiResponse.ENETUNREACH:
                showToast(R.string.web_sms_number_not_supported);
                break;
            case ApiResponse.EALREADY:
                showToast(R.string.web_sms_token_already_sent);
                break;
            default:
                showToast(R.string.web_sms_general_error);
                break;
        }
    }
    /**
     * The token arrives in EXTRA_TEXT. On success apiResponsePostProcess has already stored the
     * number and key, which is what makes isSignedIn true. Without a network, both the
     * no-connection toast and the failure toast are queued.
     */
    private void authTokenAction(Intent intent) {
        String number = WebSmsActivity.getLine1Number(this);
        String token = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(token)) {
            Log.v(TAG, "authTokenAction: Empty number or token. Do nothing.");
            return;
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("number", number));
        data.add(new BasicNameValuePair("token", token));

        ApiResponse response = apiRequest("number/authenticate", data, true);
        if (response.success()) {
            showToast(R.string.web_sms_signed_in);
        } else {
            showToast(R.string.web_sms_auth_token_failed);
        }
    }
    /**
     * Same endpoint and flow as authTokenAction, but it sends a "password" parameter instead of
     * "token", and uses its own failure toast.
     */
    private void authPasswordAction(Intent intent) {
        String number = WebSmsActivity.getLine1Number(this);
        String password = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(password)) {
            Log.v(TAG, "authPasswordAction: Empty number or password. Do nothing.");
            return;
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("number", number));
        data.add(new BasicNameValuePair("password", password));

        ApiResponse response = apiRequest("number/authenticate", data, true);
        if (response.success()) {
            showToast(R.string.web_sms_signed_in);
        } else {
            showToast(R.string.web_sms_auth_password_failed);
        }
    }
    /**
     * Works from the stored API number and key. If isSignedIn is false, e.g. because the line1
     * number changed, any leftover stored credentials are cleared locally without calling the
     * server. After a server failure the credentials are kept.
     */
    private void deauthAction(Intent intent) {
        String number = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, "");
        String key = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, "");

        if (!isSignedIn(this)) {
            // Clear the key and number anyway, before return
            if (!TextUtils.isEmpty(number) || !TextUtils.isEmpty(key)) {
                clearCredentials();
            }
            Log.v(TAG, "deauthAction: Empty number or key. Do nothing.");
            return;
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("number", number));
        data.add(new BasicNameValuePair("key", key));

        ApiResponse response = apiRequest("number/de-authenticate", data, true);
        if (response.success()) {
            clearCredentials();
        }
    }
    /**
     * Refreshes account state; a successful response updates billing through
     * apiResponsePostProcess.
     */
    private void queryAction(Intent intent) {
        String number = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, "");
        String key = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, "");

        boolean noisy = intent.getBooleanExtra(EXTRA_NOISY, false);

        if (isSignedIn(this)) {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("number", number));
            data.add(new BasicNameValuePair("key", key));

            ApiResponse response = apiRequest("number/query", data, noisy);
            // Any server error, e.g. EACCES (13), clears the credentials and signs the user out. A
            // missing connection leaves them in place.
            switch (response.errorCode()) {
                case ApiResponse.OK:
                case ApiResponse.NO_CONNECTION:
                    break;
                default:
                    clearCredentials();
                    break;
            }
        } else {
            Log.v(TAG, "queryAction: Empty number or key. Do nothing.");
        }
    }

    /**
     * Always broadcasts ACTION_OTK_PAYLOAD, even when not signed in or when the request fails. In
     * those cases the otk is "", and the incoming EXTRA_TEXT is passed back unchanged.
     */
    private void otkAction(Intent intent) {
        String number = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, "");
        String key = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, "");

        String otk = "";
        if (isSignedIn(this)) {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("number", number));
            data.add(new BasicNameValuePair("key", key));

            ApiResponse response = apiRequest("number/generate-otk", data, true);
            if (response.success()) {
                try {
                    otk = response.getJSON().getString("otk");
                } catch (JSONException e) {
                    otk = "";
                }
            }
        }

        Intent otkIntent = new Intent(WebSmsActivity.ACTION_OTK_PAYLOAD);
        otkIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
        otkIntent.putExtra(EXTRA_OTK, otk);

        mBroadcaster.sendBroadcast(otkIntent);
    }

    // Gcm message handler
    private void gcmMessageHandler(Intent intent) {
        // Pushes with no extras are dropped. Only MESSAGE_TYPE_MESSAGE pushes that carry a
        // non-empty "subaction" are dispatched, and unknown subactions are ignored.
        Bundle extras = intent.getExtras();
        if (extras.isEmpty()) {
            return;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
        {
            String subaction = extras.getString("subaction");
            if (TextUtils.isEmpty(subaction)) {
                return;
            }

            if ("refreshGcmId".equals(subaction))
            {
                Gcm.register(this);
            }
            else if ("configure".equals(subaction))
            {
                gcmConfigureAction(extras);
            }
            else if ("deliveryReceipt".equals(subaction))
            {
                gcmDeliveryReceiptAction(extras);
            }
            else if ("asyncMessageSent".equals(subaction))
            {
                gcmAsyncMessageSentAction(extras);
            }
            else if ("ping".equals(subaction))
            {
                Log.v(TAG, "gcmMessageHandler: ping");
            }
        }
    }


    // Helpers
    private boolean isWebSms(long id, long extraId) {
        Cursor c = SqliteWrapper.query(WebSmsService.this, WebSmsService.this.getContentResolver(),
                ContentUris.withAppendedId(Sms.CONTENT_URI, id),
                ID_SERVICE_CENTER_PROJECTION, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                return "websms".equals(c.getString(1)) &&
                        (extraId == 0 || extraId == c.getLong(2));
            }
            return false;
        } finally {
            if (c != null) c.close();
        }
    }


    // Gcm handlers
    private void gcmConfigureAction(Bundle extras) {
        // Each key is optional and is applied only when present. Only the string "1" enables a
        // flag; any other value stores false.
        String websms = extras.getString("websms");
        if (websms != null) {
            Log.v(TAG, "gcmConfigureAction websms: " + websms);
            MmsData.setBoolean(WebSmsActivity.WEB_SMS_SUPPORT, "1".equals(websms));
        }

        String donated = extras.getString("donated");
        if (donated != null) {
            Log.v(TAG, "gcmConfigureAction donated: " + donated);
            // A count above zero turns the ads preference off; zero or a negative count leaves it
            // unchanged.
            int donationCount = Integer.valueOf(donated);
            MmsData.setInt(MmsVersion.DONATED, donationCount);
            if (donationCount > 0) {
                MessagingPreferenceActivity.setBooleanPreference(this,
                        MmsAds.ENABLE_ADS, false);
            }
        }

        String adtest = extras.getString("adtest");
        if (adtest != null) {
            Log.v(TAG, "gcmConfigureAction adtest: " + adtest);
            MmsData.setBoolean("adtest", "1".equals(adtest));
        }
    }

    /**
     * The "json" extra must supply id and status. timestamp and extraId are optional and default
     * to 0. If parsing fails, the defaults (id 0, status -1) make the guard below return without
     * changing anything.
     */
    private void gcmDeliveryReceiptAction(Bundle extras) {
        long smsId = 0;
        int status = -1;
        int timestamp = 0;
        long extraId = 0;

        try {
            JSONObject json = new JSONObject(extras.getString("json"));
            smsId = json.getLong("id");
            status = json.getInt("status");
            timestamp = json.optInt("timestamp", 0);
            extraId = json.optLong("extraId", 0);
        } catch (JSONException e) {
            Log.e(TAG, "gcmDeliveryReceiptAction", e);
        }

        if (smsId <= 0 || status == -1) {
            return;
        }

        if (isWebSms(smsId, extraId)) {
            ContentValues values = new ContentValues(2);
            values.put(Sms.STATUS, status);
            // The timestamp is in seconds. Multiplying by the long 1000L keeps the product from
            // overflowing an int, e.g. 1000 becomes 1000000 ms. A zero timestamp falls back to the
            // current time.
            values.put(Sms.DATE_SENT, (timestamp != 0) ? timestamp * 1000L : System.currentTimeMillis());
            SqliteWrapper.update(this, this.getContentResolver(),
                    ContentUris.withAppendedId(SMS_STATUS_URI, smsId),
                    values, null, null);

            // Notify
            if (status < Sms.STATUS_PENDING) {
                // Only statuses below Sms.STATUS_PENDING (32), such as STATUS_COMPLETE (0),
                // refresh the new-message indicator; pending and failed statuses do not.
                MessagingNotification.blockingUpdateNewMessageIndicator(this, MessagingNotification.THREAD_NONE, true, null);
            }
        } else {
            Log.e(TAG, "gcmDeliveryReceiptAction: sms " + smsId + " was not sent using websms.");
        }
    }

    /**
     * Parsing and guards mirror gcmDeliveryReceiptAction, but here the status field means the send
     * result and no timestamp is read.
     */
    private void gcmAsyncMessageSentAction(Bundle extras) {
        long smsId = 0;
        int error = -1;
        long extraId = 0;

        try {
            JSONObject json = new JSONObject(extras.getString("json"));
            smsId = json.getLong("id");
            error = json.getInt("status");
            extraId = json.optLong("extraId", 0);
        } catch (JSONException e) {
            Log.e(TAG, "gcmAsyncMessageSentAction", e);
        }

        if (smsId <= 0 || error == -1) {
            return;
        }

        if (isWebSms(smsId, extraId)) {
            // Explicit broadcast to SmsReceiver with MESSAGE_SENT_ACTION; its data URI identifies
            // the SMS row whose send result is being reported.
            Intent intent = new Intent(SmsReceiver.MESSAGE_SENT_ACTION,
                    ContentUris.withAppendedId(Sms.CONTENT_URI, smsId),
                    WebSmsService.this, SmsReceiver.class);
            // Flag passed along to SmsReceiver with the sent result
            intent.putExtra("SendNextMsg", true);
            try {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
                // Statuses below Sms.STATUS_FAILED report Activity.RESULT_OK, so SmsReceiver
                // treats the message as sent; any other status is reported as a generic failure.
                pendingIntent.send((error < Sms.STATUS_FAILED) ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            } catch (CanceledException ex) {
            }
        } else {
            Log.e(TAG, "gcmAsyncMessageSentAction: sms " + smsId + " was not sent using websms.");
        }
    }

    // Message sender
    private void sendMessageAction(Intent intent) {
        // id defaults to -1 when the extra is missing. sentIntent is the caller's PendingIntent,
        // and it receives the final result code.
        int id = intent.getIntExtra(EXTRA_ID, -1);
        String to = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        PendingIntent sentIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

        long extraId = 0;
        Cursor c = SqliteWrapper.query(this, this.getContentResolver(),
                ContentUris.withAppendedId(Sms.CONTENT_URI, id),
                ID_SERVICE_CENTER_PROJECTION, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                // extraId is the row's DATE column. If the row is missing, extraId stays 0 and the
                // request is rejected below.
                extraId = c.getLong(2);
            }
        } finally {
            if (c != null) c.close();
        }

        boolean doSentIntent = true;
        // GENERIC_FAILURE remains the result when GCM is unregistered, when the user is not signed
        // in or offline, on no connection, and on any error the switch does not map.
        int result = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
        // Example: an id of -1, a missing row, or empty text yields RESULT_ERROR_NULL_PDU without
        // any network call.
        if (id < 0 || extraId <= 0 || TextUtils.isEmpty(to) || TextUtils.isEmpty(text)) {
            result = SmsManager.RESULT_ERROR_NULL_PDU;
        } else if (!Gcm.isRegistered() || !isSendingPossible(this)) {
            // No valid gcm reg_id or credentials
        } else {
            String number = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, "");
            String key = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, "");

            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair("number", number));
            data.add(new BasicNameValuePair("key", key));
            data.add(new BasicNameValuePair("to", to));
            data.add(new BasicNameValuePair("text", text));
            String gcmId = Gcm.getRegistrationId();
            // messageId and extraId are sent only along with a GCM registration id; they match the
            // id and extraId fields that the push handlers read.
            if (!TextUtils.isEmpty(gcmId)) {
                data.add(new BasicNameValuePair("gcmId", gcmId));
                data.add(new BasicNameValuePair("messageId", Integer.toString(id)));
                data.add(new BasicNameValuePair("extraId", Long.toString(extraId)));
            }

            ApiResponse response = apiRequest("sms/send", data, true);
            switch (response.errorCode()) {
                case ApiResponse.OK:
                    result = Activity.RESULT_OK;
                    break;
                // Leaves GENERIC_FAILURE; the no-connection toast has already come from
                // apiRequest.
                case ApiResponse.NO_CONNECTION:
                    break;
                case ApiResponse.EINVAL:
                case ApiResponse.ENETUNREACH:
                    showToast(R.string.web_sms_destination_not_supported);
                    break;
                case ApiResponse.ENOSPC:
                    showToast(R.string.web_sms_insufficient_credit);
                    break;
                case ApiResponse.EINPROGRESS:
                    // Already sending. Do not do the SENT intent.
                    doSentIntent = false;
                    break;
                default:
                    showToast(R.string.web_sms_general_error);
                    break;
            }
        }

        // The caller may pass no PendingIntent. A cancelled one is ignored, and for EINPROGRESS no
        // result is sent at all.
        if (sentIntent != null && doSentIntent) {
            try {
                sentIntent.send(result);
            } catch (CanceledException ex) {
            }
        }
    }
    /**
     * Packs its arguments into the extras that sendMessageAction reads back: id as an int, the
     * recipient as EXTRA_PHONE_NUMBER, the text as EXTRA_TEXT and the callback as EXTRA_INTENT.
     */
    public static void sendTextMessage(Context context, int id,
            String to, String text, PendingIntent sentIntent) {
        Intent webSmsIntent = new Intent(ACTION_SEND_MESSAGE);
        webSmsIntent.putExtra(EXTRA_ID, id);
        webSmsIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, to);
        webSmsIntent.putExtra(Intent.EXTRA_TEXT, text);
        webSmsIntent.putExtra(Intent.EXTRA_INTENT, sentIntent);
        WebSmsService.startWebSmsService(context, webSmsIntent);
    }


    // State helpers
    public static boolean isSignedIn(Context context) {
        // Signed in requires the current line1 number to equal the stored API number, and a
        // non-empty key. Example: line1 "123", stored "123" and key "" gives false. Changing the
        // line1 number therefore signs out without clearing anything.
        String number = WebSmsActivity.getLine1Number(context);
        String savedNumber = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, "");
        String key = MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, "");

        return !TextUtils.isEmpty(number) &&
                !TextUtils.isEmpty(savedNumber) &&
                number.equals(savedNumber) &&
                !TextUtils.isEmpty(key);
    }

    /**
     * Resets both values to "", which isSignedIn treats as signed out; the billing values stored
     * in MmsData are left untouched.
     */
    public static void clearCredentials() {
        MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, "");
        MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, "");
    }

    /**
     * The gate that sendMessageAction checks before calling sms/send: credentials alone are not
     * enough without a connected network.
     */
    public static boolean isSendingPossible(Context context) {
        return isSignedIn(context) && isNetworkAvailable(context);
    }

}
