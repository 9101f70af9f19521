/*
 * Drives the app from its launcher entry in a Robolectric run and writes what the settings screen
 * shows to standard output. It asserts nothing, so it passes unless a step throws, for instance
 * when no launcher activity exists or the one found is not a PreferenceActivity.
 */
package com.alleto.eightyeightsms.mms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.telephony.SmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: Robolectric creates MmsApp from the manifest, the SMS provider
 * stand-in is registered, then the launcher activity that the package manager finds opens, as a
 * phone's launcher would open it, and each preference it shows and its banner are printed. Run it
 * as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so any query on the sms authority during
        // startup finds a provider.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first match only; get(0) throws if the manifest declares no launcher activity
        // for this package.
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        // The class is loaded by the name in the manifest, so a different launcher needs no edit
        // here; setup() carries the activity through creation to a resumed, visible state before
        // the cast.
        PreferenceActivity activity = (PreferenceActivity) Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();
        // Runs what was posted to the main looper, so anything queued during startup has happened
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getTitle());
        print(activity.getPreferenceScreen(), "  ");

        ListView list = activity.getListView();
        // The banner is the list's last row; its first child is the group holding one view per ad
        // source.
        ViewGroup banner = (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
        ViewGroup gate = (ViewGroup) banner.getChildAt(0);
        for (int i = 0; i < gate.getChildCount(); i++) {
            View ad = gate.getChildAt(i);
            // Only visible children are printed, so sources left GONE are skipped; a TextView
            // prints its text, any other view its class name.
            if (ad.getVisibility() == View.VISIBLE) {
                System.out.println("  Banner: " + (ad instanceof TextView
                        ? ((TextView) ad).getText() : ad.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Prints each title at the given indent and recurses into groups with two more spaces, so
     * nesting shows as indentation; an empty group prints nothing.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle());
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
