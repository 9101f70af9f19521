package com.alleto.eightyeightsms.mms.model;

import android.content.Context;
import android.net.Uri;

import org.w3c.dom.events.EventListener;

/**
 * A media item of a message: its content type, source name and URI.
 */
public abstract class MediaModel extends Model implements EventListener {
    protected Context mContext;
    protected String mTag;
    protected String mContentType;
    protected String mSrc;
    protected Uri mUri;

    /**
     * All arguments are kept as given; none is checked for null.
     */
    public MediaModel(Context context, String tag, String contentType, String src, Uri uri) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
    }

    /**
     * True for a URI of the MMS provider, whose parts carry their own type and file name.
     */
    protected static boolean isMmsUri(Uri uri) {
        // Only the authority is compared, so any path under the "mms" authority counts. A URI
        // without an authority gives false.
        return "mms".equals(uri.getAuthority());
    }

    public String getTag() {
        return mTag;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    public Uri getUri() {
        return mUri;
    }
}
