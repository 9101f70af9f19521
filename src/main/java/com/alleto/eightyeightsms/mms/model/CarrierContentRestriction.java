/*
 * Checks message parts against the carrier's limits. The size and resolution limits are read from
 * MmsConfig on every call, so a reloaded config takes effect at once. The accepted image, audio
 * and video types are taken from ContentType when the class loads. Each check returns normally
 * when the content is allowed and otherwise throws ContentRestrictionException or one of its
 * subtypes.
 */
package com.alleto.eightyeightsms.mms.model;

import android.content.ContentResolver;

import com.alleto.eightyeightsms.mms.ContentRestrictionException;
import com.alleto.eightyeightsms.mms.MmsConfig;
import com.alleto.eightyeightsms.mms.ResolutionException;
import com.alleto.eightyeightsms.mms.UnsupportContentTypeException;
import com.google.android.mms.ContentType;

import java.util.ArrayList;

/**
 * The restrictions of the carrier: the limits of MmsConfig and the platform's supported types.
 */
public class CarrierContentRestriction implements ContentRestriction {
    private static final ArrayList<String> sSupportedImageTypes = ContentType.getImageTypes();
    private static final ArrayList<String> sSupportedAudioTypes = ContentType.getAudioTypes();
    private static final ArrayList<String> sSupportedVideoTypes = ContentType.getVideoTypes();

    public void checkMessageSize(int increaseSize, int currentSize, ContentResolver cr)
            throws ContentRestrictionException {
        // Negatives are rejected first, so a negative increase cannot offset the current size and
        // slip under the limit.
        if ((increaseSize < 0) || (currentSize < 0)) {
            throw new ContentRestrictionException("Negative message size"
                    + " increaseSize=" + increaseSize + " currentSize=" + currentSize);
        }
        // The limit is inclusive. With the default 307200, a current size of 300000 plus 7200
        // passes, while 300000 plus 7201 throws.
        if ((currentSize + increaseSize) > MmsConfig.getMaxMessageSize()) {
            throw new ContentRestrictionException("Exceed message size limitation");
        }
    }

    public void checkResolution(int width, int height) throws ContentRestrictionException {
        // Either side over its limit fails. With the defaults of 640 by 480, a 641x100 image
        // fails, and so does a 480x640 portrait image, since 640 is above 480.
        if ((width > MmsConfig.getMaxImageWidth()) || (height > MmsConfig.getMaxImageHeight())) {
            throw new ResolutionException("content resolution exceeds restriction.");
        }
    }

    public void checkImageContentType(String contentType) throws ContentRestrictionException {
        checkContentType(contentType, sSupportedImageTypes);
    }

    public void checkAudioContentType(String contentType) throws ContentRestrictionException {
        checkContentType(contentType, sSupportedAudioTypes);
    }

    public void checkVideoContentType(String contentType) throws ContentRestrictionException {
        checkContentType(contentType, sSupportedVideoTypes);
    }

    private static void checkContentType(String contentType, ArrayList<String> supported) {
        // A null type gets the base exception and an unlisted type gets
        // UnsupportContentTypeException, so callers can tell the two apart.
        if (null == contentType) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        // contains compares with equals, so the match is exact and case-sensitive: "image/JPEG"
        // does not match "image/jpeg".
        if (!supported.contains(contentType)) {
            throw new UnsupportContentTypeException("Unsupported type: " + contentType);
        }
    }
}
