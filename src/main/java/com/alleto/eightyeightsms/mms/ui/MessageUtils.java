package com.alleto.eightyeightsms.mms.ui;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.alleto.eightyeightsms.mms.MmsApp;

import java.util.Calendar;

/**
 * Message helpers.
 */
public class MessageUtils {
    /**
     * The SIM's own number; null when the SIM does not know it.
     */
    public static String getLocalNumber() {
        TelephonyManager tm = (TelephonyManager) MmsApp.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * The time alone for today, the date for another day this year, the date with the year for
     * another year; fullFormat always gives date and time.
     */
    public static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        // Both calendars use the default time zone, so "today" means the local day.
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(when);
        Calendar now = Calendar.getInstance();

        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;
        // The year is compared first because the same DAY_OF_YEAR in another year must still show
        // the date and year.
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }
        // fullFormat only adds flags, so a timestamp from another year keeps its year.
        if (fullFormat) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, formatFlags);
    }
}
