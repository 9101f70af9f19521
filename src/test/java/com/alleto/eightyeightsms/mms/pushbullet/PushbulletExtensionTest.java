/*
 * Tests the bridge between the SMS store and Pushbullet's messaging extension in both directions.
 * A reply intent names a thread; the service finds the thread's addresses, writes the reply to the
 * outbox and sends it as multipart SMS, as one MMS for a group or long text, or through
 * WebSmsService when that is set up, and the sent result then moves the row to sent or failed. Raw
 * PDUs fed to SmsReceiver are stored, notified and mirrored to Pushbullet, and a dismiss marks the
 * thread read.
 */
package com.alleto.eightyeightsms.mms.pushbullet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.android.providers.telephony.SmsProvider;
import com.alleto.eightyeightsms.mms.MmsData;
import com.alleto.eightyeightsms.mms.transaction.MessagingNotification;
import com.alleto.eightyeightsms.mms.transaction.SmsReceiver;
import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;
import com.alleto.eightyeightsms.mms.websms.WebSmsActivity;
import com.alleto.eightyeightsms.mms.websms.WebSmsService;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.pushbullet.android.extension.MessagingExtension;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushbulletExtensionTest {
    private static final String ALICE = "+15551230001";
    private static final String BOB = "+15551230002";

    /**
     * setUp makes this the default SMS and data subscription, and smsManager reads sends from its
     * SmsManager.
     */
    private static final int SUB_ID = 1;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Registered so the rows written by inbox and read by rows go through SmsProvider.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        // A phone with a SIM: SMS go out on its subscription.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SUB_ID);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(SUB_ID);
        // FileProvider caches its roots per process; each test here has a data folder of its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<Object, Object>());
        // Pushbullet is on for every test; pushbulletOffSendsAndMirrorsNothing turns it back off.
        MessagingPreferenceActivity.setBooleanPreference(mApp, "pref_key_pushbullet", true);
    }

    /**
     * Inserts a received SMS straight into the inbox with an explicit thread id, so a test can put
     * several addresses in one thread, which makes that thread a group.
     */
    private void inbox(String address, String body, long threadId) {
        ContentValues values = new ContentValues();
        values.put(Sms.ADDRESS, address);
        values.put(Sms.BODY, body);
        values.put(Sms.DATE, System.currentTimeMillis());
        values.put(Sms.THREAD_ID, threadId);
        mApp.getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);
    }

    /**
     * Delivers one extension intent as Pushbullet would, starting the service with start id 1,
     * then idles the main looper so work the service posted has finished before the test looks.
     */
    private void fromPushbullet(String type, String iden, String message) {
        Intent intent = new Intent(MessagingExtension.ACTION_EXTENSION)
                .putExtra(MessagingExtension.EXTRA_TYPE, type)
                .putExtra(MessagingExtension.EXTRA_CONVERSATION_IDEN, iden)
                .putExtra(MessagingExtension.EXTRA_MESSAGE, message);
        Robolectric.buildService(PushbulletExtension.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Columns come back by index: 0 address, 1 body, 2 thread id, 3 service center, 4 read; rows
     * are ordered by _id, oldest first.
     */
    private Cursor rows(Uri box) {
        return mApp.getContentResolver().query(box,
                new String[] { Sms.ADDRESS, Sms.BODY, Sms.THREAD_ID, Sms.SERVICE_CENTER, Sms.READ },
                null, null, Sms._ID);
    }

    private ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SUB_ID));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // Keeps only intents with the given action, in the order they were sent.
        broadcasts.removeIf(i -> !action.equals(i.getAction()));
        return broadcasts;
    }

    private List<Intent> mirrored() {
        return broadcasts(MessagingExtension.ACTION_MIRROR);
    }

    @Test
    public void replyToOneRecipientGoesAsSmsAndMovesToSent() throws Exception {
        inbox(ALICE, "hello", 7);
        // The thread id arrives as a string; the recipient is taken from the inbox row in thread
        // 7.
        fromPushbullet("reply", "7", "hi there");

        // Until the send result arrives the reply waits in the outbox with the thread's address
        // and id.
        Cursor c = rows(Sms.Outbox.CONTENT_URI);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(ALICE, c.getString(0));
        assertEquals("hi there", c.getString(1));
        assertEquals(7, c.getLong(2));
        c.close();
        // One recipient and short text go out as a multipart SMS, here of a single part.
        ShadowSmsManager.TextMultipartParams params = smsManager().getLastSentMultipartTextMessageParams();
        assertEquals(ALICE, params.getDestinationAddress());
        assertEquals("hi there", params.getParts().get(0));

        // Firing the sent intent with RESULT_OK reports a successful send; once the looper runs,
        // the row has moved from outbox to sent.
        params.getSentIntents().get(0).send(mApp, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(Sms.Sent.CONTENT_URI).getCount());
        assertEquals(0, rows(Sms.Outbox.CONTENT_URI).getCount());
    }

    @Test
    public void failedSendMovesRowToFailed() throws Exception {
        inbox(ALICE, "hello", 7);
        fromPushbullet("reply", "7", "hi");

        PendingIntent sent = smsManager().getLastSentMultipartTextMessageParams().getSentIntents().get(0);
        sent.send(mApp, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(Uri.parse("content://sms/failed")).getCount());
    }

    /**
     * Reads back the PDU the app passed to sendMultimediaMessage, 4096 bytes at a time until read
     * returns 0 or -1, and parses it; the cast throws if it is not a send request.
     */
    private SendReq lastMms() throws Exception {
        Uri pdu = smsManager().getLastSentMultimediaMessageParams().getContentUri();
        InputStream in = mApp.getContentResolver().openInputStream(pdu);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return (SendReq) new PduParser(bytes.toByteArray(), true).parse();
    }

    @Test
    public void replyToGroupGoesAsOneMmsToEveryRecipient() throws Exception {
        inbox(ALICE, "hello", 9);
        inbox(BOB, "hi all", 9);
        // Two addresses in thread 9 make it a group, so one MMS goes to both and no SMS is sent.
        fromPushbullet("reply", "9", "see you");

        SendReq req = lastMms();
        // concat joins the To addresses with semicolons, so splitting gives them back one by one.
        assertArrayEquals(new String[] { ALICE, BOB }, EncodedStringValue.concat(req.getTo()).split(";"));
        assertEquals(1, req.getBody().getPartsNum());
        assertEquals("see you", new String(req.getBody().getPart(0).getData(), "UTF-8"));
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void textPastTheSegmentThresholdGoesAsMms() throws Exception {
        inbox(ALICE, "hello", 7);
        // 800 copies of the letter a, built from a zeroed char array; text this long goes as MMS
        // even to a single recipient.
        String longText = new String(new char[800]).replace('\0', 'a');
        fromPushbullet("reply", "7", longText);

        assertEquals(ALICE, EncodedStringValue.concat(lastMms().getTo()));
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void replyWithWebSmsSignedInGoesThroughWebSms() {
        MmsData.setBoolean(WebSmsActivity.WEB_SMS_SUPPORT, true);
        MessagingPreferenceActivity.setBooleanPreference(mApp, WebSmsActivity.WEB_SMS_ENABLE, true);
        WebSmsActivity.setLine1Number(mApp, "15550009999");
        MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_API_NUMBER, "15550009999");
        MmsData.setString(WebSmsActivity.WEB_SMS_LINE1_API_KEY, "key");
        inbox(ALICE, "hello", 7);
        fromPushbullet("reply", "7", "via web");

        Cursor c = rows(Sms.Outbox.CONTENT_URI);
        c.moveToFirst();
        // Column 3, the service center, holds websms for a row sent this way.
        assertEquals("websms", c.getString(3));
        c.close();
        // The send is a started WebSmsService with ACTION_SEND_MESSAGE carrying the recipient in
        // EXTRA_PHONE_NUMBER; SmsManager sees nothing.
        Intent send = shadowOf(mApp).getNextStartedService();
        assertEquals(WebSmsService.ACTION_SEND_MESSAGE, send.getAction());
        assertEquals(WebSmsService.class.getName(), send.getComponent().getClassName());
        assertEquals(ALICE, send.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void replyToBadIdenOrEmptyThreadSendsNothing() {
        inbox(ALICE, "hello", 7);
        // abc is not a number and thread 8 has no rows, so neither reply stores or sends anything.
        fromPushbullet("reply", "abc", "lost");
        fromPushbullet("reply", "8", "lost");

        assertEquals(0, rows(Sms.Outbox.CONTENT_URI).getCount());
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void pushbulletOffSendsAndMirrorsNothing() throws Exception {
        // With the preference off both directions stop: the reply is not sent and the incoming SMS
        // broadcasts no mirror.
        MessagingPreferenceActivity.setBooleanPreference(mApp, "pref_key_pushbullet", false);
        inbox(ALICE, "hello", 7);
        fromPushbullet("reply", "7", "ignored");
        deliver(ALICE, "not mirrored");

        assertEquals(0, rows(Sms.Outbox.CONTENT_URI).getCount());
        assertNull(smsManager().getLastSentMultipartTextMessageParams());
        assertTrue(mirrored().isEmpty());
    }

    /**
     * Builds a minimal 3GPP SMS-DELIVER PDU from an international number and GSM 7-bit text and
     * hands it to SmsReceiver directly, as the platform would with SMS_DELIVER.
     */
    private void deliver(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);    // no SMSC
        pdu.write(0x04);    // SMS-DELIVER
        // The address length counts digits without the plus: +15551230001 has 12 characters and
        // gives 11.
        pdu.write(from.length() - 1);
        pdu.write(PhoneNumberUtils.numberToCalledPartyBCD(from, PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN));
        pdu.write(new byte[] { 0, 0, 0x62, 0x21, 0x21, 0x21, 0, 0, 0 });   // PID, DCS, time stamp
        // stringToGsm7BitPacked puts the septet count first, which serves as the user data length.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        Intent intent = new Intent(Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[] { pdu.toByteArray() })
                .putExtra("format", "3gpp");
        // onReceive is called directly rather than through a broadcast.
        new SmsReceiver().onReceive(mApp, intent);
    }

    @Test
    public void incomingSmsIsStoredNotifiedAndMirrored() throws Exception {
        deliver(ALICE, "ping");

        Cursor c = rows(Sms.Inbox.CONTENT_URI);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(ALICE, c.getString(0));
        assertEquals("ping", c.getString(1));
        c.close();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stored SMS has raised exactly one notification.
        assertEquals(1, shadowOf(nm).size());
        Intent mirror = mirrored().get(0);
        assertEquals(ALICE, mirror.getStringExtra(MessagingExtension.EXTRA_SENDER));
        assertEquals("ping", mirror.getStringExtra(MessagingExtension.EXTRA_MESSAGE));
        // The mirror is addressed to the Pushbullet package and carries the sender's number and
        // the text.
        assertEquals("com.pushbullet.android", mirror.getPackage());
    }

    @Test
    public void incomingGroupSmsIsMirroredWithTheGroupLabel() throws Exception {
        inbox(ALICE, "hello", 40);
        inbox(BOB, "hi all", 40);
        // The platform files a group message in the group's thread.
        inbox(BOB, "again", 40);
        // Called directly so thread 40 is notified, and mirrored, without a delivery; the label is
        // the sender of the newest message followed by the thread's address count, 2 here.
        MessagingNotification.blockingUpdateNewMessageIndicator(mApp, 40, false, null);

        assertEquals(BOB + " to 2 recipients",
                mirrored().get(0).getStringExtra(MessagingExtension.EXTRA_SENDER));

        // A private SMS from a group member starts a thread of its own.
        deliver(BOB, "just you");
        // The private message is found by its body, since it is not in thread 40.
        Cursor c = mApp.getContentResolver().query(Sms.Inbox.CONTENT_URI,
                new String[] { Sms.THREAD_ID }, Sms.BODY + "=?", new String[] { "just you" }, null);
        c.moveToFirst();
        assertTrue(c.getLong(0) != 40);
        c.close();
        // Its mirror, the second broadcast, names the sender alone with no group label.
        assertEquals(BOB, mirrored().get(1).getStringExtra(MessagingExtension.EXTRA_SENDER));
    }

    @Test
    public void dismissMarksThreadReadAndCancelsTheNotification() throws Exception {
        deliver(ALICE, "ping");
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // The dismiss names thread 1, the thread the delivered SMS went to in this otherwise empty
        // store; a dismiss carries no message.
        fromPushbullet("dismiss", "1", null);

        Cursor c = rows(Sms.CONTENT_URI);
        c.moveToFirst();
        // Column 4 is read; 1 means the row was marked read.
        assertEquals(1, c.getInt(4));
        c.close();
        assertEquals(0, shadowOf(nm).size());
    }
}
