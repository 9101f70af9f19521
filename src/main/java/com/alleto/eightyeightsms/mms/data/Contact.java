/*
 * Builds a Contact for a number by querying the contacts provider's phone lookup, keeping the
 * first match's id and display name. getName and getAvatar fall back to the number and to a given
 * drawable when no match was found. Each get runs a new query; nothing is cached.
 */
package com.alleto.eightyeightsms.mms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message address, with the name and photo of the contact it belongs to, if any.
 */
public class Contact {
    /**
     * The column order matters: get reads _ID at index 0 and DISPLAY_NAME at index 1.
     */
    private static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
            PhoneLookup._ID, PhoneLookup.DISPLAY_NAME };

    private final String mNumber;
    private String mName;
    /**
     * Stays 0 without a match, which getAvatar reads as having no contact.
     */
    private long mPersonId;

    private Contact(String number) {
        mNumber = number;
    }

    /**
     * Looks the number up in the contacts; an unknown number gives a contact without a name.
     */
    public static Contact get(Context context, String number) {
        Contact contact = new Contact(number);
        if (!TextUtils.isEmpty(number)) {
            // The number is URI-encoded, so characters such as '#' or '+' stay inside the path
            // segment instead of breaking the URI.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    PHONE_LOOKUP_PROJECTION, null, null, null);
            // A null cursor leaves the contact without a name or id, the same as an unknown
            // number.
            if (c != null) {
                try {
                    // When several contacts share the number, only the first row counts.
                    if (c.moveToFirst()) {
                        contact.mPersonId = c.getLong(0);
                        contact.mName = c.getString(1);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return contact;
    }

    /**
     * The contact's name, else the number.
     */
    public String getName() {
        // An empty name falls back as well, so a contact saved without a name shows its number.
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public String getNumber() {
        return mNumber;
    }

    /**
     * The contact's photo, else defaultValue.
     */
    public Drawable getAvatar(Context context, Drawable defaultValue) {
        if (mPersonId > 0) {
            InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId));
            if (in != null) {
                try {
                    return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
                } finally {
                    // The stream is closed whether decoding returns or throws.
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing left to read
                    }
                }
            }
        }
        return defaultValue;
    }
}
