/*
 * Drives the respond-via-message service with Robolectric against the SQLite SMS provider stub and
 * checks what it sends and what it stores. Each request is one intent carrying a smsto: uri and
 * text, run through a freshly created service. The test then plays the platform's part: it fires
 * the sent intents the service left behind and lets SmsReceiver move the rows into the sent box.
 */
package com.alleto.eightyeightsms.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.alleto.eightyeightsms.mms.transaction.SmsReceiver;
import com.android.providers.telephony.SmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class NoConfirmationSendServiceTest {
    /**
     * Builds, creates and starts one service per call with start id 1. It requires that the
     * command ends with the service stopping itself, whether or not anything was sent.
     */
    private NoConfirmationSendService respond(String uri, String text) {
        Intent intent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse(uri))
                .putExtra(Intent.EXTRA_TEXT, text);
        NoConfirmationSendService service = Robolectric.buildService(
                NoConfirmationSendService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void quickReplySendsOneSmsToEachNumberOfTheUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        // A phone with a SIM: SMS go out on its subscription.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // Sent messages are read from this manager's shadow, so the test expects the service to
        // send through the manager of subscription 1.
        ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));

        // A uri without numbers and a number without text must both send nothing; null here means
        // no multipart send was recorded.
        respond("smsto:", "Can't talk now");
        respond("smsto:+4915112345678", "");
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // Two numbers split by ';' give two sends, and the last recorded destination is the second
        // number, so they go out in the order written.
        respond("smsto:+4915112345678;+4915187654321", "Can't talk now");
        assertEquals("+4915187654321",
                sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Sorting by _ID lists the outbox rows in insertion order, which matches the order of the
        // numbers checked below.
        Cursor c = app.getContentResolver().query(Sms.Outbox.CONTENT_URI,
                new String[] { Sms._ID, Sms.ADDRESS, Sms.BODY }, null, null, Sms._ID);
        assertEquals(2, c.getCount());
        for (String number : new String[] { "+4915112345678", "+4915187654321" }) {
            c.moveToNext();
            assertEquals(number, c.getString(1));
            assertEquals("Can't talk now", c.getString(2));
            // The platform reports each SMS sent through the intent the app handed it.
            Uri row = ContentUris.withAppendedId(Sms.CONTENT_URI, c.getLong(0));
            // FLAG_NO_CREATE only returns a PendingIntent that already exists, so send() would
            // throw on null unless the service created one with request code 0 for this action,
            // row uri and receiver component.
            PendingIntent.getBroadcast(app, 0, new Intent(SmsReceiver.MESSAGE_SENT_ACTION, row,
                    app, SmsReceiver.class), PendingIntent.FLAG_NO_CREATE)
                    .send(app, Activity.RESULT_OK, null);
        }
        c.close();
        // Running the main looper delivers the two broadcasts to SmsReceiver; both rows must then
        // be in the sent box, which the stub finds by type.
        shadowOf(Looper.getMainLooper()).idle();
        c = app.getContentResolver().query(Sms.Sent.CONTENT_URI, null, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }
}
