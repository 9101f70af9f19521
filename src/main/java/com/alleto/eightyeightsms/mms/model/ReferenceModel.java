/*
 * Builds a media model whose content type and source name come from a referenced URI. The
 * one-argument constructor hands the superclass a null type and source, then fills both from the
 * URI: content URIs are queried through the resolver, while file URIs are resolved by extension
 * through MimeTypeMap. Either path replaces spaces in the source name with underscores and throws
 * MmsException when no content type results. Later DOM events only forward a change notice to
 * observers.
 */
package com.alleto.eightyeightsms.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import opt.com.google.android.mms.MmsException;

import org.w3c.dom.events.Event;

/**
 * Model for a media item loaded from a referenced URI.
 */
public class ReferenceModel extends MediaModel{

    private static final String TAG = "8sms/Mms/reference";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Given a URI, construct the model from its content.
     */
    public ReferenceModel(Context context, Uri uri) throws MmsException {
        // Starts with a null type and source, which initModelFromUri then fills in from the URI's
        // content.
        super(context, "ref", null, null, uri);

        initModelFromUri(uri);
    }

    /**
     * The caller supplies the content type and source name, so no URI lookup is done.
     */
    public ReferenceModel(Context context, String contentType,
            String src, Uri uri) throws MmsException {
        super(context, "ref", contentType, src, uri);
    }

    /**
     * Any other scheme is left unexamined, so the type and source stay as passed to the
     * superclass.
     */
    private void initModelFromUri(Uri uri) throws MmsException {
        if (uri.getScheme().equals("content")) {
            initFromContentUri(uri);
        } else if (uri.getScheme().equals("file")) {
            initFromFile(uri);
        }
    }

    private void initFromFile(Uri uri) throws MmsException {
        String path = uri.getPath();
        mSrc = path.substring(path.lastIndexOf('/') + 1);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String ext = MimeTypeMap.getFileExtensionFromUrl(mSrc);
        // The helper can yield an empty extension for some names; then the text after the last dot
        // is used, e.g. "clip.3gp" gives "3gp".
        if (TextUtils.isEmpty(ext)) {
            // Fall back to the text after the last dot of the file name.
            int dotPos = mSrc.lastIndexOf('.');
            if (0 <= dotPos) {
                ext = mSrc.substring(dotPos + 1);
            }

        }
        mContentType = mimeTypeMap.getMimeTypeFromExtension(ext);
        // Spaces become underscores only after the type lookup, so the lookup sees the name as
        // stored, e.g. "My Photo.jpg" is kept as "My_Photo.jpg".
        mSrc = mSrc.replace(' ', '_');

        if (TextUtils.isEmpty(mContentType)) {
            throw new MmsException("Type of media is unknown.");
        }
    }

    private void initFromContentUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        // The resolver's type is the default; for MMS URIs the "ct" column overrides it below.
        mContentType = cr.getType(uri);

        Cursor c = SqliteWrapper.query(mContext, cr,
                    uri, null, null, null, null);
        if (c == null) {
            throw new MmsException("Bad URI: " + uri);
        }

        // The finally block closes the cursor on every exit, including each thrown MmsException.
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("Nothing found: " + uri);
            }

            // Check if the content uri is from MMS
            boolean isMmsUri  = isMmsUri(uri);
            String path = null;
            if (isMmsUri) {
                path = c.getString(c.getColumnIndexOrThrow(
                            "_data"));
                mContentType = c.getString(c.getColumnIndexOrThrow(
                            "ct"));
                // The source is the file name after the last slash of the stored "_data" path.
                mSrc = path.substring(path.lastIndexOf('/') + 1);
            } else {
                path = c.getString(c.getColumnIndexOrThrow(
                        "_display_name"));
                mSrc = path;
            }
            mSrc = mSrc.replace(' ', '_');

            if (TextUtils.isEmpty(mContentType)) {
                throw new MmsException("Type of media is unknown.");
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void handleEvent(Event evt) {
        // Any DOM event counts as a change without new data, so observers get dataChanged false.
        notifyModelChanged(false);
    }
}
