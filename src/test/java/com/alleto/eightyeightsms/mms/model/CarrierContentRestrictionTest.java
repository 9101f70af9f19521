/*
 * Checks the carrier content limits: which values pass, and which exact exception class each
 * rejection raises. The catch in throwsExactly shows ResolutionException and
 * UnsupportContentTypeException are caught as ContentRestrictionException, and the class
 * comparison tells them apart from the base class.
 */
package com.alleto.eightyeightsms.mms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alleto.eightyeightsms.mms.ContentRestrictionException;
import com.alleto.eightyeightsms.mms.ResolutionException;
import com.alleto.eightyeightsms.mms.UnsupportContentTypeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarrierContentRestrictionTest {
    private final ContentRestriction mRestriction = new CarrierContentRestriction();

    /**
     * Fails if check returns normally; classes are compared with equals, so a subclass where the
     * base class is expected also fails, and an exception outside this hierarchy escapes and fails
     * the test.
     */
    private static void throwsExactly(Class<?> expected, Runnable check) {
        try {
            check.run();
            fail("no " + expected.getSimpleName());
        } catch (ContentRestrictionException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void allowedContentPasses() {
        // 640 by 480 passes while one more pixel in either direction fails below, so both sides
        // sit exactly at the limit.
        mRestriction.checkResolution(640, 480);
        mRestriction.checkImageContentType("image/jpeg");
        mRestriction.checkAudioContentType("audio/amr");
        mRestriction.checkVideoContentType("video/3gpp");
        // The size check passes 300000 with 7200 but rejects 300000 with 7201, so this pair is at
        // the boundary too.
        mRestriction.checkMessageSize(300000, 7200, RuntimeEnvironment.getApplication().getContentResolver());
    }

    @Test
    public void resolutionOverTheConfiguredMaximum() {
        throwsExactly(ResolutionException.class, () -> mRestriction.checkResolution(641, 480));
        throwsExactly(ResolutionException.class, () -> mRestriction.checkResolution(640, 481));
    }

    @Test
    public void unsupportedOrMissingTypes() {
        throwsExactly(UnsupportContentTypeException.class, () -> mRestriction.checkImageContentType("image/tiff"));
        throwsExactly(UnsupportContentTypeException.class, () -> mRestriction.checkAudioContentType("audio/x-flac"));
        throwsExactly(UnsupportContentTypeException.class, () -> mRestriction.checkVideoContentType("video/x-flv"));
        // A null image type raises the base class itself, not UnsupportContentTypeException.
        throwsExactly(ContentRestrictionException.class, () -> mRestriction.checkImageContentType(null));
    }

    @Test
    public void negativeOrOversizedMessages() {
        // A negative value in either argument is rejected with the base class.
        throwsExactly(ContentRestrictionException.class, () -> mRestriction.checkMessageSize(-1, 10, null));
        throwsExactly(ContentRestrictionException.class, () -> mRestriction.checkMessageSize(10, -1, null));
        throwsExactly(ContentRestrictionException.class, () -> mRestriction.checkMessageSize(300000, 7201, null));
    }
}
