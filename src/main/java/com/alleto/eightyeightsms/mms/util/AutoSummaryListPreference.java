/*
 * Uses the label of the selected entry as the summary, and falls back to the summary from XML
 * while no value matches an entry.
 */
package com.alleto.eightyeightsms.mms.util;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose summary is the chosen entry.
 */
public class AutoSummaryListPreference extends ListPreference {
    public AutoSummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        return entry != null ? entry : super.getSummary();
    }
}
