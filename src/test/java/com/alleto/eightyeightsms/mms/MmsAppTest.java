/*
 * Checks that starting the application sets the shared instance and loads a five-entry MMSC table,
 * a text-to-MMS threshold of 4 and a stored version code of 1.
 */
package com.alleto.eightyeightsms.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsAppTest {
    @Test
    public void startLoadsConfigMmscTableAndVersion() {
        MmsApp app = (MmsApp) RuntimeEnvironment.getApplication();
        assertSame(app, MmsApp.getApplication());
        assertEquals(5, MmscInfo.getMmscInfoTable().size());
        assertEquals(4, MmsConfig.getSmsToMmsTextThreshold());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("version_code", -1));
    }
}
