/*
 * Checks that MessagingPreferenceActivity is the app's only launcher entry and that its list
 * works: tapping item 0 turns Pushbullet on, item 2 opens WebSmsActivity, and the footer at
 * position 4 is the banner, whose donate view opens AboutActivity.
 */
package com.alleto.eightyeightsms.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alleto.eightyeightsms.mms.pushbullet.PushbulletExtension;
import com.alleto.eightyeightsms.mms.websms.WebSmsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingPreferenceActivityTest {
    @Test
    public void launcherOpensTheSettingsWithPushbulletWebSmsAndTheDonateBanner() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity answers the launcher intent, so StartApp's get(0) picks this one.
        assertEquals(1, launchers.size());
        assertEquals(MessagingPreferenceActivity.class.getName(), launchers.get(0).activityInfo.name);

        MessagingPreferenceActivity activity = Robolectric.buildActivity(
                MessagingPreferenceActivity.class, launch).setup().get();
        // Idles so the banner's rotation has run before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();

        // Pushbullet, group MMS, WebSMS, About, then the banner as the footer.
        assertEquals(5, adapter.getCount());
        // performItemClick takes the position and then the row id; no row view is needed for the
        // click.
        list.performItemClick(null, 0, 0);
        assertTrue(PushbulletExtension.isPushbulletEnabled(activity));

        list.performItemClick(null, 2, 2);
        assertEquals(WebSmsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // No ad network fills here, so the rotation falls through to the donate banner.
        ViewGroup gate = (ViewGroup) ((ViewGroup) adapter.getView(4, null, list)).getChildAt(0);
        // Child 2 of the gate is the donate view, after the two network views.
        View donate = gate.getChildAt(2);
        assertEquals(View.VISIBLE, donate.getVisibility());
        donate.performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
