package com.alleto.eightyeightsms.mms.model;

import android.content.ContentResolver;

import com.alleto.eightyeightsms.mms.ContentRestrictionException;

/**
 * Every check reports a violation only by throwing ContentRestrictionException, and a normal
 * return means the check passed. The type and size checks are phrased as "would inserting this
 * cause a violation", so callers run them before changing the model. checkMessageSize takes the
 * current slideshow size and the increase separately rather than a precomputed total. It also
 * needs a ContentResolver, so that check cannot run without one.
 */
public interface ContentRestriction {
    /**
     * Check whether the given resolution would cause any
     * violation of the ContentRestriction.
     * @param width the width to check
     * @param height the height to check
     * @throws ContentRestrictionException Thrown when a violation
     * is detected. Callers of this method should typically catch this
     * exception and display the error message to the user.
     */
    public void checkResolution(
            /*in*/ int width, int height) throws ContentRestrictionException;

    /**
     * Check whether inserting an image would cause any
     * violation of the ContentRestriction.
     * @param contentType the content type to check against
     * @throws ContentRestrictionException Thrown when a violation
     * is detected. Callers of this method should typically catch this
     * exception and display the error message to the user.
     */
    public void checkImageContentType(
            /*in*/ String contentType) throws ContentRestrictionException;

    /**
     * Check whether inserting a video would cause any violation of the
     * ContentRestriction.
     * @param contentType the content type to check against
     * @throws ContentRestrictionException Thrown when a violation
     * is detected. Callers of this method should typically catch this
     * exception and display the error message to the user.
     */
    public void checkVideoContentType(
            /*in*/ String contentType) throws ContentRestrictionException;

    /**
     * Check whether inserting an audio would cause any violation of the
     * ContentRestriction.
     * @param contentType the content type to check against
     * @throws ContentRestrictionException Thrown when a violation
     * is detected. Callers of this method should typically catch this
     * exception and display the error message to the user.
     */
    public void checkAudioContentType(
            /*in*/ String contentType) throws ContentRestrictionException;

    /**
     * Check whether the new size of slideshow would cause any violation of the
     * ContentRestriction.
     * @param increaseSize size increased.
     * @param currentSize current slideshow size.
     * @param cr the ContentResolver to use
     * @throws ContentRestrictionException Thrown when a violation
     * is detected. Callers of this method should typically catch this
     * exception and display the error message to the user.
     */
    public void checkMessageSize(
            /*in*/ int increaseSize, /*in*/ int currentSize, ContentResolver cr)
            throws ContentRestrictionException;
}
