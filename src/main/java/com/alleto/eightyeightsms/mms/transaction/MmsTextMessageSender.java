/*
 * Builds an MMS send request addressed to every destination, with one UTF-8 plain-text part, and
 * composes it into PDU bytes. It writes those bytes to a new file in the cache's pdu folder and
 * hands a FileProvider content URI for that file to SmsManager.sendMultimediaMessage for the
 * sender's subscription. Unlike the SMS path, it inserts no provider row and passes no sent
 * intent. A composition or write failure throws MmsException before anything is sent.
 */
package com.alleto.eightyeightsms.mms.transaction;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import opt.com.google.android.mms.MmsException;

/**
 * Sends a text as one MMS to all recipients: an m-send-req PDU with a single text part, handed to
 * the platform's SmsManager.
 */
public class MmsTextMessageSender extends SmsMessageSender {
    private static final String TAG = "8sms/MmsTextMessageSend";

    /** The FileProvider of the manifest, through which the platform reads the PDU. */
    private static final String PDU_AUTHORITY = "com.alleto.eightyeightsms.mms.files";

    public MmsTextMessageSender(Context context, String[] dests, String msgText, long threadId,
            int subscription) {
        super(context, dests, msgText, threadId, subscription);
    }

    @Override
    public void sendMessage(long token) throws MmsException {
        EncodedStringValue[] to = EncodedStringValue.encodeStrings(mDests);
        if (to == null || mMessageText == null) {
            throw new MmsException("Null message body or no recipients.");
        }
        SendReq req = new SendReq();
        req.setTo(to);
        // MMS dates are in seconds, so the millisecond clock is divided by 1000.
        req.setDate(System.currentTimeMillis() / 1000L);
        req.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
        req.setContentType(ContentType.MULTIPART_MIXED.getBytes());

        PduPart part = new PduPart();
        part.setCharset(CharacterSets.UTF_8);
        part.setContentType(ContentType.TEXT_PLAIN.getBytes());
        // Gives the single text part a file name inside the message.
        part.setContentLocation("text_0.txt".getBytes());
        // The text is encoded explicitly as UTF-8 to match the charset set on the part.
        part.setData(mMessageText.getBytes(StandardCharsets.UTF_8));
        PduBody body = new PduBody();
        body.addPart(part);
        req.setBody(body);

        byte[] pdu = new PduComposer(mContext, req).make();
        if (pdu == null) {
            throw new MmsException("Cannot compose the m-send-req for thread " + mThreadId);
        }
        File dir = new File(mContext.getCacheDir(), "pdu");
        // The thread id plus nanoTime gives each send its own file, so two sends in a row do not
        // overwrite a PDU the platform may still be reading.
        File file = new File(dir, "send." + mThreadId + "." + System.nanoTime() + ".dat");
        // The result is not checked; if the folder cannot be made, opening the stream throws, and
        // that becomes an MmsException.
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(pdu);
        } catch (IOException e) {
            throw new MmsException("Cannot write the PDU: " + e);
        } finally {
            if (out != null) {
                try {
                    // A failed close is only logged, and the send goes on.
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close", e);
                }
            }
        }
        // getUriForFile throws IllegalArgumentException unless the pdu folder is among the
        // provider's configured paths.
        Uri contentUri = FileProvider.getUriForFile(mContext, PDU_AUTHORITY, file);
        Log.v(TAG, "sendMessage: " + contentUri + " to " + mDests.length + " recipients");
        // The nulls mean no location URL, no config overrides and no sent intent, so nothing here
        // learns whether the send succeeded.
        getSmsManager().sendMultimediaMessage(mContext, contentUri, null, null, null);
    }
}
