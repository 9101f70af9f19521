/*
 * A list preference whose single-choice dialog stays open after a tap: a tap only updates
 * mTempValue, and the value is committed only when the dialog closes with a positive result. The
 * change listener is consulted on each tap and again on confirmation.
 */
package com.alleto.eightyeightsms.mms.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

/**
 * Implements a ListPreference via a dialog that sticks around when clicked on instead of
 * immediately setting the selected item as the preference value and dismissing.  The User
 * must explicitly accept the change by clicking the OK button in the dialog.
 */
class StickyListPreference extends AutoSummaryListPreference {

    /**
     * The pending selection. It is reset to the saved value each time the dialog is built and is
     * written back only on a positive close.
     */
    private String mTempValue;

    public StickyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();
        
        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "StickyListPreference requires an entries array and an entryValues array.");
        }
        
        // Seeds the pending value from the stored one, so confirming without tapping keeps the
        // current value.
        mTempValue = getValue();
        
        // findIndexOfValue gives the row to pre-check for the stored value.
        builder.setSingleChoiceItems(entries, findIndexOfValue(mTempValue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && entryValues != null) {
                            String value = entryValues[which].toString();
                            // A listener that rejects the tapped value leaves the previous pending
                            // choice in place.
                            if (callChangeListener(value)) {
                                setTempValue(value);
                            }
                        }
                    }                    
                });
    }
    
    public void setTempValue(String newValue) {
        mTempValue = newValue;
    }
    
    public String getTempValue() {
        return mTempValue;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The listener is asked again before saving, so it can still veto the value at
            // confirmation time.
            if (callChangeListener(mTempValue)) {
                setValue(mTempValue);
            }
            // Runs on every positive close, even when the listener refused the value.
            notifyChanged();
        }
    }
}
