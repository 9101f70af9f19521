/*
 * Checks that StickyListPreference commits a picked entry only when the OK button of its dialog is
 * pressed, and keeps the old value on Cancel. Before each test the preference is placed on a
 * screen of a real PreferenceActivity, with two entries and the stored value "s".
 */
package com.alleto.eightyeightsms.mms.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StickyListPreferenceTest {
    public static class Host extends PreferenceActivity {
    }

    private StickyListPreference mPreference;

    @Before
    public void setUp() {
        PreferenceActivity activity = Robolectric.setupActivity(Host.class);
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        mPreference = new StickyListPreference(activity);
        mPreference.setKey("pref_key_sticky");
        mPreference.setEntries(new CharSequence[] { "Small", "Large" });
        mPreference.setEntryValues(new CharSequence[] { "s", "l" });
        // Adding the preference to a screen gives it a PreferenceManager, which storing values and
        // showing the dialog rely on.
        screen.addPreference(mPreference);
        mPreference.setValue("s");
    }

    /** Opens the dialog, picks the second entry and closes with the given button. */
    private void pickLargeThen(int button) {
        // onClick is protected, so it is called by reflection to open the dialog as a tap on the
        // preference would.
        ReflectionHelpers.callInstanceMethod(mPreference, "onClick");
        AlertDialog dialog = (AlertDialog) mPreference.getDialog();
        ListView list = dialog.getListView();
        // A stock ListPreference has no OK button and commits on the item click. Here the value
        // must still be "s" after the click, and the dialog must have the button asked for.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("s", mPreference.getValue());
        dialog.getButton(button).performClick();
        // Idling the main looper lets the dismiss and the button's handlers run before the caller
        // checks the value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okKeepsThePickedValue() {
        pickLargeThen(DialogInterface.BUTTON_POSITIVE);
        // The summary follows the label of the chosen entry: "Large" for the value "l".
        assertEquals("l", mPreference.getValue());
        assertEquals("Large", mPreference.getSummary());
    }

    @Test
    public void cancelKeepsTheOldValue() {
        pickLargeThen(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("s", mPreference.getValue());
        assertEquals("Small", mPreference.getSummary());
    }
}
