/*
 * Tests how ReferenceModel works out a content type and a source name from a URI: file URIs by
 * their extension through MimeTypeMap, content URIs by querying a provider. RowProvider is
 * registered under both the mms and media authorities and serves the single row held in its static
 * fields, so a test sets those fields before building a model. The last test checks that only
 * registered observers hear handleEvent.
 */
package com.alleto.eightyeightsms.mms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;

import opt.com.google.android.mms.MmsException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferenceModelTest {
    /** Test data: answers every query with the one row given, or none. */
    public static class RowProvider extends ContentProvider {
        /**
         * Static, so a test sets them directly before building a model; query ignores its
         * arguments and getType returns sType for any URI.
         */
        static String[] sColumns;
        static Object[] sRow;
        static String sType;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(sColumns);
            // With sRow null the cursor has the columns but no rows, which the model reports as
            // Nothing found.
            if (sRow != null) {
                cursor.addRow(sRow);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return sType;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Only jpg is mapped here, so a file ending in .qqq finds no type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        Robolectric.setupContentProvider(RowProvider.class, "mms");
        Robolectric.setupContentProvider(RowProvider.class, "media");
    }

    /**
     * Passes only if the constructor throws MmsException with a message starting with the given
     * text; if it does not throw, the URI is the failure message.
     */
    private static void fails(Uri uri, String message) {
        try {
            new ReferenceModel(RuntimeEnvironment.getApplication(), uri);
            fail(uri.toString());
        } catch (MmsException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void fileUriGivesTypeFromExtensionAndScrubbedName() throws Exception {
        ReferenceModel model = new ReferenceModel(mApp, Uri.parse("file:///sdcard/My%20Pic.jpg"));
        assertEquals("image/jpeg", model.getContentType());
        // The escaped space becomes an underscore: My%20Pic.jpg gives My_Pic.jpg.
        assertEquals("My_Pic.jpg", model.getSrc());

        fails(Uri.parse("file:///sdcard/notes.qqq"), "Type of media is unknown.");
    }

    @Test
    public void contentUriOfAnMmsPartOrAnotherProvider() throws Exception {
        RowProvider.sColumns = new String[] { "_data", "ct", "_display_name" };
        RowProvider.sRow = new Object[] { "/data/parts/PART 12.gif", "image/gif", "ignored" };
        RowProvider.sType = "application/octet-stream";
        // For an mms part the type comes from the ct column rather than getType, and the name from
        // the file name in _data with its space replaced; _display_name is not used.
        ReferenceModel part = new ReferenceModel(mApp, Uri.parse("content://mms/part/12"));
        assertEquals("image/gif", part.getContentType());
        assertEquals("PART_12.gif", part.getSrc());

        RowProvider.sType = "image/png";
        // For the media authority the type comes from getType and the name from _display_name as
        // stored.
        ReferenceModel media = new ReferenceModel(mApp, Uri.parse("content://media/images/3"));
        assertEquals("image/png", media.getContentType());
        assertEquals("ignored", media.getSrc());
    }

    @Test
    public void badUriOrMissingRowThrows() {
        RowProvider.sColumns = new String[] { "_display_name" };
        RowProvider.sRow = null;
        // A media URI with no row gives Nothing found; an authority with no registered provider
        // gives Bad URI.
        fails(Uri.parse("content://media/images/404"), "Nothing found: ");
        fails(Uri.parse("content://nowhere/1"), "Bad URI: ");
    }

    @Test
    public void eventsReachRegisteredObservers() throws Exception {
        ReferenceModel model = new ReferenceModel(mApp, "image/jpeg", "a.jpg", Uri.parse("file:///a.jpg"));
        final List<Boolean> heard = new ArrayList<Boolean>();
        IModelChangedObserver observer = new IModelChangedObserver() {
            public void onModelChanged(Model changed, boolean dataChanged) {
                heard.add(dataChanged);
            }
        };
        model.registerModelChangedObserver(observer);
        model.handleEvent(null);
        model.unregisterModelChangedObserver(observer);
        model.handleEvent(null);

        // The observer hears the first event only, since it is unregistered before the second, and
        // the event reports dataChanged as false.
        assertEquals(1, heard.size());
        assertFalse(heard.get(0));
    }
}
