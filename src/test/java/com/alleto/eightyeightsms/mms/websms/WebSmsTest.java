/*
 * Tests web SMS end to end against a WebSmsServer on port 18088 of this machine. It covers sign-in
 * by password or token, account refresh and sign-out, the help and payments pages, enabling with
 * GCM registration, sending through the service, and the pushes WebSmsReceiver handles. Preference
 * changes and clicks go straight to WebSmsActivity's listeners. The service intents they start are
 * recorded by Robolectric and run by deliver(), which also lets every broadcast back reach the
 * activity and SmsReceiver. SMS rows live in the SmsProvider stub.
 */
package com.alleto.eightyeightsms.mms.websms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Telephony.Sms;

import com.android.providers.telephony.SmsProvider;
import com.alleto.eightyeightsms.mms.MmsData;
import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.transaction.SmsReceiver;
import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;
import com.alleto.eightyeightsms.mms.util.Gcm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import websms.WebSmsServer;

@RunWith(RobolectricTestRunner.class)
public class WebSmsTest {
    /**
     * The account's line number on the server; signIn and signInThroughService both store it as
     * the line1 number.
     */
    private static final String NUMBER = "15550001111";
    /**
     * The destination of every SMS row these tests insert.
     */
    private static final String TO = "+15551230001";

    private Application mApp;
    private WebSmsServer mServer;
    private WebSmsActivity mActivity;
    /**
     * The action of each service intent that deliver() has run, in order, so tests can tell
     * whether a step reached the service.
     */
    private final List<String> mHandled = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        mServer = new WebSmsServer(18088);
        // The account gets 10 free and 5 paid credits with the password "secret". Calling
        // addAccount again for NUMBER replaces these counts, as refreshThenSignOut shows.
        mServer.addAccount(NUMBER, "secret", 10, 5);
        mServer.start();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next test's server.
        mServer.stop();
    }

    /** Lets broadcasts, the services they start and the local broadcasts back travel. */
    private void deliver() {
        // Running what the main looper has queued lets the broadcasts sent so far reach their
        // receivers, and records any services those receivers start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Robolectric only records started services. Each one is built here and its onHandleIntent
        // run on the test thread. The looper then runs again so the service's broadcasts are
        // delivered, and these may start more services for the loop to pick up.
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            mHandled.add(started.getAction());
            WebSmsService service = Robolectric.buildService(WebSmsService.class, started).create().get();
            service.onHandleIntent(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebSmsActivity activity() {
        // The activity is created on first use and reused for the rest of the test, so tests that
        // drive only the service never start it.
        if (mActivity == null) {
            mActivity = Robolectric.setupActivity(WebSmsActivity.class);
        }
        return mActivity;
    }

    /** As the user confirms a value in a preference's dialog. */
    private boolean change(String key, Object value) {
        Preference preference = activity().findPreference(key);
        // Calling the listener stores nothing, so on acceptance the new value is written to the
        // preference here, as its dialog would do. A preference that is not an EditTextPreference
        // is taken to be a CheckBoxPreference.
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        if (accepted && preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText((String) value);
        } else if (accepted) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
        // The listener may have started the service, so that work and its replies are run before
        // returning.
        deliver();
        return accepted;
    }

    private void click(String key) {
        Preference preference = activity().findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        deliver();
    }

    private void signIn() {
        // The number is stored first and the password entered second, the order
        // numberThenPasswordSignsIn checks.
        change(WebSmsActivity.WEB_SMS_LINE1_NUMBER, NUMBER);
        change(WebSmsActivity.WEB_SMS_SIGN_IN, "secret");
    }

    private String toast(int resId) {
        return mApp.getString(resId);
    }

    /**
     * After sign-in, the toast reports success, the sign-in preference is taken off the screen,
     * and the account summary shows both credit counts, each followed by its expiry, on two lines.
     */
    @Test
    public void numberThenPasswordSignsIn() {
        signIn();

        assertTrue(WebSmsService.isSignedIn(mApp));
        assertEquals(toast(R.string.web_sms_signed_in), ShadowToast.getTextOfLatestToast());
        assertNull(activity().findPreference(WebSmsActivity.WEB_SMS_SIGN_IN));
        String summary = activity().findPreference(WebSmsActivity.WEB_SMS_ACCOUNT).getSummary().toString();
        assertTrue(summary, summary.startsWith("Free: 10, expires "));
        assertTrue(summary, summary.contains("\nPaid: 5, expires "));
    }

    /**
     * A wrong password shows the failure toast and leaves the sign-in preference in place. An
     * empty password must not start the service at all, so mHandled stays empty.
     */
    @Test
    public void wrongOrEmptyPasswordStaysSignedOut() {
        change(WebSmsActivity.WEB_SMS_LINE1_NUMBER, NUMBER);
        change(WebSmsActivity.WEB_SMS_SIGN_IN, "wrong");
        assertEquals(toast(R.string.web_sms_auth_password_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(WebSmsService.isSignedIn(mApp));
        assertNotNull(activity().findPreference(WebSmsActivity.WEB_SMS_SIGN_IN));

        mHandled.clear();
        change(WebSmsActivity.WEB_SMS_SIGN_IN, "");
        assertTrue(mHandled.isEmpty());
    }

    @Test
    public void refreshThenSignOut() {
        signIn();
        // After the account is replaced with 3 free and no paid credits, a refresh must rewrite
        // the summary, with no paid line once there are none.
        mServer.addAccount(NUMBER, "secret", 3, 0);
        click(WebSmsActivity.WEB_SMS_REFRESH);
        String summary = activity().findPreference(WebSmsActivity.WEB_SMS_ACCOUNT).getSummary().toString();
        assertTrue(summary, summary.startsWith("Free: 3, expires "));
        assertFalse(summary, summary.contains("Paid"));

        click(WebSmsActivity.WEB_SMS_SIGN_OUT);
        assertFalse(WebSmsService.isSignedIn(mApp));
        // After sign-out the stored key reads as an empty string rather than the null default, and
        // the sign-in preference is back.
        assertEquals("", MmsData.getString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, null));
        assertNotNull(activity().findPreference(WebSmsActivity.WEB_SMS_SIGN_IN));
    }

    @Test
    public void helpAndPaymentsPagesCarryAOneTimeKeyWhenSignedIn() {
        // Signed out, the help page opens with no query; signed in, both pages carry the number
        // and an otk parameter made of word characters.
        click(WebSmsActivity.WEB_SMS_ABOUT);
        assertEquals(Uri.parse("http://127.0.0.1:18088/app/help"),
                shadowOf(activity()).getNextStartedActivity().getData());

        signIn();
        click(WebSmsActivity.WEB_SMS_ABOUT);
        Intent help = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString(), help.getDataString().matches(
                "http://127\\.0\\.0\\.1:18088/app/help\\?number=" + NUMBER + "&otk=\\w+"));
        click(WebSmsActivity.WEB_SMS_ACCOUNT);
        assertTrue(shadowOf(activity()).getNextStartedActivity().getDataString().startsWith(
                "http://127.0.0.1:18088/app/payments?number=" + NUMBER + "&otk="));
        assertTrue(activity().findPreference(WebSmsActivity.WEB_SMS_ABOUT).isEnabled());
        assertTrue(activity().findPreference(WebSmsActivity.WEB_SMS_ACCOUNT).isEnabled());
    }

    private void installPlayServices() {
        // Registers a package under the Google Play services name in the shadow package manager;
        // without it the enable preference refuses the change.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(mApp.getPackageManager()).installPackage(gms);
    }

    /** Waits for the GCM registration thread, then lets its answer travel. */
    private void awaitRegistration(String action) throws InterruptedException {
        // GCM registration runs on another thread, so this polls every 10 ms, for up to 500 rounds
        // or about five seconds. It stops once the action has been handled or a toast has
        // appeared, which is how a failure shows. On timeout it returns quietly, and the caller's
        // assertions fail instead.
        for (int i = 0; i < 500 && !mHandled.contains(action) && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            deliver();
        }
    }

    @Test
    public void enableNeedsPlayServices() {
        // Without Google Play services the listener rejects the change, so change() leaves the box
        // unchecked.
        assertFalse(change(WebSmsActivity.WEB_SMS_ENABLE, true));
        assertFalse(((CheckBoxPreference) activity().findPreference(WebSmsActivity.WEB_SMS_ENABLE)).isChecked());
    }

    @Test
    public void enableRegistersWithGcmThenQueries() throws Exception {
        installPlayServices();
        assertTrue(change(WebSmsActivity.WEB_SMS_ENABLE, true));
        // Registration must finish and then start a query through the service.
        awaitRegistration(WebSmsService.ACTION_QUERY);

        assertTrue(Gcm.isRegistered());
        assertTrue(mHandled.contains(WebSmsService.ACTION_QUERY));
    }

    @Test
    public void failedGcmRegistrationUnchecksEnable() throws Exception {
        installPlayServices();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, registration fails; the app must then show the setup-failed
        // toast and clear the box, which change() checked if the listener accepted.
        shadowOf(cm).setActiveNetworkInfo(null);
        change(WebSmsActivity.WEB_SMS_ENABLE, true);
        awaitRegistration(WebSmsService.ACTION_QUERY);

        assertEquals(toast(R.string.web_sms_setup_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBoxPreference) activity().findPreference(WebSmsActivity.WEB_SMS_ENABLE)).isChecked());
        assertFalse(Gcm.isRegistered());
    }

    @Test
    public void registerThenSignInWithTheToken() {
        // A number with no account. The first startRegister makes the server hold a token for it,
        // and a second one only gets the token-already-sent toast. That token then signs in.
        change(WebSmsActivity.WEB_SMS_LINE1_NUMBER, "15550002222");
        activity().startRegister();
        deliver();
        String token = mServer.getToken("15550002222");
        assertNotNull(token);
        activity().startRegister();
        deliver();
        assertEquals(toast(R.string.web_sms_token_already_sent), ShadowToast.getTextOfLatestToast());

        activity().startAuthToken(token);
        deliver();
        assertTrue(WebSmsService.isSignedIn(mApp));
    }

    /**
     * Signs in without the activity: it stores the line1 number and runs an ACTION_AUTH_PASSWORD
     * intent, with the password in EXTRA_TEXT, through the service.
     */
    private void signInThroughService(String password) {
        WebSmsActivity.setLine1Number(mApp, NUMBER);
        Intent auth = new Intent(WebSmsService.ACTION_AUTH_PASSWORD).putExtra(Intent.EXTRA_TEXT, password);
        WebSmsService.startWebSmsService(mApp, auth);
        deliver();
    }

    /**
     * Inserts one SMS to TO into the given box, whose type the stub sets. A service center of
     * "websms" marks the row as a web SMS, which deliveryReceiptUpdatesOnlyWebSmsRows relies on.
     */
    private Uri row(Uri box, long date, String serviceCenter) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, TO);
        values.put(Sms.BODY, "hi");
        values.put(Sms.DATE, date);
        values.put(Sms.SERVICE_CENTER, serviceCenter);
        return mApp.getContentResolver().insert(box, values);
    }

    /**
     * Reads one int column of the row at uri; the row must exist, or getInt on the empty cursor
     * fails.
     */
    private int column(Uri uri, String column) {
        Cursor c = mApp.getContentResolver().query(uri, new String[] { column }, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private void send(Uri uri) {
        // The sent intent names the row uri, so SmsReceiver can update that row when the service
        // fires it.
        Intent sent = new Intent(SmsReceiver.MESSAGE_SENT_ACTION, uri, mApp, SmsReceiver.class);
        // The row id is narrowed to the int message id the service takes.
        WebSmsService.sendTextMessage(mApp, (int) ContentUris.parseId(uri), TO, "hi",
                PendingIntent.getBroadcast(mApp, 0, sent, 0));
        deliver();
    }

    private int sentResults() {
        int count = 0;
        // Counts the sent-result broadcasts Robolectric has recorded so far in this test.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            count += SmsReceiver.MESSAGE_SENT_ACTION.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void sendTextMessageFiresTheSentIntent() {
        signInThroughService("secret");
        Uri uri = row(Sms.Outbox.CONTENT_URI, 1000L, "websms");
        send(uri);

        assertEquals(Sms.MESSAGE_TYPE_SENT, column(uri, Sms.TYPE));
    }

    @Test
    public void sendWithoutCreditFails() {
        // With zero credits set before sign-in, the send must fail with the insufficient-credit
        // toast, and the row must end up failed.
        mServer.addAccount(NUMBER, "secret", 0, 0);
        signInThroughService("secret");
        Uri uri = row(Sms.Outbox.CONTENT_URI, 1000L, "websms");
        send(uri);

        assertEquals(toast(R.string.web_sms_insufficient_credit), ShadowToast.getTextOfLatestToast());
        assertEquals(Sms.MESSAGE_TYPE_FAILED, column(uri, Sms.TYPE));
    }

    @Test
    public void sendingTheSameMessageAgainFiresNoSentIntent() {
        signInThroughService("secret");
        Uri uri = row(Sms.Outbox.CONTENT_URI, 1000L, "websms");
        send(uri);
        assertEquals(1, sentResults());
        // Sending the same row id again must not fire the sent intent a second time, so the count
        // stays 1.
        send(uri);
        assertEquals(1, sentResults());
    }

    private void push(String subaction, String... extras) {
        // Builds a GCM message broadcast addressed to WebSmsReceiver. Extras come in key, value
        // pairs, so an odd count would index past the end.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE", null, mApp, WebSmsReceiver.class);
        intent.putExtra("subaction", subaction);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        mApp.sendBroadcast(intent);
        deliver();
    }

    @Test
    public void configurePushSetsSupportDonationAndAdTest() {
        // Every extra value arrives as a string. "1" turns web SMS support on, "2" is stored as
        // the int 2 under donated, and adtest "1" is stored as true. The ads preference must read
        // false even though the default passed is true.
        push("configure", "websms", "1", "donated", "2", "adtest", "1");

        assertTrue(WebSmsActivity.getWebSmsSupported(mApp));
        assertEquals(2, MmsData.getInt("donated", 0));
        assertFalse(MessagingPreferenceActivity.getBooleanPreference(mApp, "pref_key_enable_ads", true));
        assertTrue(MmsData.getBoolean("adtest", false));
    }

    @Test
    public void deliveryReceiptUpdatesOnlyWebSmsRows() {
        Uri web = row(Sms.Sent.CONTENT_URI, 1000L, "websms");
        Uri other = row(Sms.Sent.CONTENT_URI, 1000L, null);
        // The receipt for the web row has status 0, a timestamp in seconds, and an extraId equal
        // to the row's date. The second receipt names the row with no service center.
        push("deliveryReceipt", "json", "{\"id\":" + ContentUris.parseId(web)
                + ",\"status\":0,\"timestamp\":1700000000,\"extraId\":1000}");
        push("deliveryReceipt", "json", "{\"id\":" + ContentUris.parseId(other) + ",\"status\":0}");

        assertEquals(Sms.STATUS_COMPLETE, column(web, Sms.STATUS));
        Cursor c = mApp.getContentResolver().query(web, new String[] { Sms.DATE_SENT }, null, null, null);
        c.moveToFirst();
        // The timestamp is stored in milliseconds: 1700000000 × 1000.
        assertEquals(1700000000000L, c.getLong(0));
        c.close();
        // The other row keeps the stub's default status of -1.
        assertEquals(Sms.STATUS_NONE, column(other, Sms.STATUS));
    }

    @Test
    public void asyncMessageSentMovesTheRowByStatus() {
        Uri ok = row(Sms.Outbox.CONTENT_URI, 1000L, "websms");
        Uri failed = row(Sms.Outbox.CONTENT_URI, 2000L, "websms");
        // Status 0 moves the first row to sent. STATUS_FAILED, with an extraId equal to the row's
        // date, moves the second row to failed.
        push("asyncMessageSent", "json", "{\"id\":" + ContentUris.parseId(ok) + ",\"status\":0}");
        push("asyncMessageSent", "json", "{\"id\":" + ContentUris.parseId(failed)
                + ",\"status\":" + Sms.STATUS_FAILED + ",\"extraId\":2000}");

        assertEquals(Sms.MESSAGE_TYPE_SENT, column(ok, Sms.TYPE));
        assertEquals(Sms.MESSAGE_TYPE_FAILED, column(failed, Sms.TYPE));
    }

    @Test
    public void refreshGcmIdRegistersAnew() {
        // Registering directly and then receiving a refreshGcmId push must leave a registration id
        // different from the first.
        Gcm.register(mApp);
        String before = Gcm.getRegistrationId();
        push("refreshGcmId");

        assertNotEquals(before, Gcm.getRegistrationId());
    }
}
