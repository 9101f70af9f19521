package com.alleto.eightyeightsms.mms;

import android.app.Activity;

/**
 * The app's look, applied by each activity before its content is set.
 */
public class MmsTheme {
    /**
     * Must run before setContentView, or the views are built with the old theme.
     */
    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.MmsHoloTheme);
    }

    public static void setIcon(Activity activity) {
        activity.getWindow().setIcon(R.mipmap.ic_launcher_smsmms);
    }
}
