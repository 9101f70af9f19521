/*
 * Stand-in for the platform's SMS provider (authority "sms"), which Robolectric lacks: the columns
 * of Telephony.Sms that the app reads and writes, on SQLite. content://sms and content://sms/<id>,
 * the boxes inbox, sent, outbox, failed and queued (a box sets the type on insert and filters a
 * query) and content://sms/status/<id> for updates. An insert without a thread_id joins the thread
 * whose rows all have its address (not a group's), or starts a new one. Register it with
 * Robolectric.setupContentProvider(SmsProvider.class, "sms").
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.text.TextUtils;

public class SmsProvider extends ContentProvider {
    private static final String TABLE = "sms";

    private static final int ALL = 0;
    private static final int ID = 1;
    private static final int BOX = 2;
    private static final int BOX_ID = 3;
    private static final int STATUS_ID = 4;

    private static final String[] BOXES = { "inbox", "sent", "outbox", "failed", "queued" };
    private static final int[] BOX_TYPES = { Sms.MESSAGE_TYPE_INBOX, Sms.MESSAGE_TYPE_SENT,
            Sms.MESSAGE_TYPE_OUTBOX, Sms.MESSAGE_TYPE_FAILED, Sms.MESSAGE_TYPE_QUEUED };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI("sms", null, ALL);
        sMatcher.addURI("sms", "#", ID);
        sMatcher.addURI("sms", "status/#", STATUS_ID);
        for (String box : BOXES) {
            sMatcher.addURI("sms", box, BOX);
            sMatcher.addURI("sms", box + "/#", BOX_ID);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so rows last only while this provider instance
        // lives, unlike the platform provider, which keeps SMS in a database file on the device.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + Sms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Sms.THREAD_ID + " INTEGER, "
                        + Sms.ADDRESS + " TEXT, "
                        + Sms.BODY + " TEXT, "
                        + Sms.DATE + " INTEGER, "
                        + Sms.DATE_SENT + " INTEGER DEFAULT 0, "
                        + Sms.READ + " INTEGER DEFAULT 0, "
                        + Sms.TYPE + " INTEGER, "
                        + Sms.STATUS + " INTEGER DEFAULT -1, "
                        + Sms.SERVICE_CENTER + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The type of the uri's box, or 0 for none. */
    private static int boxType(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == BOX || match == BOX_ID) {
            String box = uri.getPathSegments().get(0);
            for (int i = 0; i < BOXES.length; i++) {
                if (BOXES[i].equals(box)) {
                    return BOX_TYPES[i];
                }
            }
        }
        return 0;
    }

    /** The uri's row and box as a selection with its arguments, ANDed with the caller's. */
    private static String[] where(Uri uri, String selection, String[] selectionArgs,
            StringBuilder where) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] args = new String[0];
        if (match == ID || match == BOX_ID || match == STATUS_ID) {
            where.append(Sms._ID + "=?");
            args = new String[] { uri.getLastPathSegment() };
        }
        int type = boxType(uri);
        if (type != 0) {
            where.append(where.length() > 0 ? " AND " : "").append(Sms.TYPE + "=?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] { Integer.toString(type) });
        }
        if (!TextUtils.isEmpty(selection)) {
            where.append(where.length() > 0 ? " AND " : "").append('(').append(selection).append(')');
            if (selectionArgs != null) {
                args = DatabaseUtils.appendSelectionArgs(args, selectionArgs);
            }
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        StringBuilder where = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, where);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        return builder.query(mHelper.getReadableDatabase(), projection, where.toString(), args,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = sMatcher.match(uri);
        if (match != ALL && match != BOX) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = new ContentValues(initialValues);
        int type = boxType(uri);
        if (type != 0) {
            values.put(Sms.TYPE, type);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (!values.containsKey(Sms.THREAD_ID) || values.getAsLong(Sms.THREAD_ID) <= 0) {
            values.put(Sms.THREAD_ID, threadIdFor(db, values.getAsString(Sms.ADDRESS)));
        }
        long rowId = db.insert(TABLE, null, values);
        return rowId < 0 ? null : ContentUris.withAppendedId(Sms.CONTENT_URI, rowId);
    }

    /** The thread whose rows all have this one address, else a new thread. */
    private static long threadIdFor(SQLiteDatabase db, String address) {
        Cursor c = db.rawQuery("SELECT " + Sms.THREAD_ID + " FROM " + TABLE + " GROUP BY "
                + Sms.THREAD_ID + " HAVING COUNT(DISTINCT " + Sms.ADDRESS + ") = 1 AND MIN("
                + Sms.ADDRESS + ") = ? LIMIT 1", new String[] { String.valueOf(address) });
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(" + Sms.THREAD_ID + "), 0) + 1 FROM " + TABLE, null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, where);
        return mHelper.getWritableDatabase().update(TABLE, values, where.toString(), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder where = new StringBuilder();
        String[] args = where(uri, selection, selectionArgs, where);
        return mHelper.getWritableDatabase().delete(TABLE, where.toString(), args);
    }

    @Override
    public String getType(Uri uri) {
        int match = sMatcher.match(uri);
        return (match == ID || match == BOX_ID) ? "vnd.android.cursor.item/sms"
                : "vnd.android.cursor.dir/sms";
    }
}
