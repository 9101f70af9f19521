/*
 * Checks the MMSC table and its selection. Entries are keyed by a hash that joins the MMSC url,
 * proxy and port with '|', and they keep their order. The first entry is the default for an empty
 * or unknown hash. The test also checks how the MMSC preference picks an entry and its over-Wi-Fi
 * flag.
 */
package com.alleto.eightyeightsms.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmscInfoTest {
    /**
     * Hash of the AT&T entry: url, proxy and port joined by '|'.
     */
    private static final String ATT = "http://mmsc.mobile.att.net|proxy.mobile.att.net|80";

    @Test
    public void tableHoldsEachEntryByHashWithTheFirstAsDefault() {
        ArrayList<String> hashes = new ArrayList<String>(MmscInfo.getMmscInfoTable().keySet());
        assertEquals(5, hashes.size());
        // An entry with no proxy shows the text "null" in that place of its hash.
        assertEquals("http://mms.msg.eng.t-mobile.com/mms/wapenc|null|80", hashes.get(0));
        assertEquals(ATT, hashes.get(1));
        assertEquals("Telus", MmscInfo.getMmscInfoTable().get(
                "http://aliasredirect.net/proxy/mmsc|mmscproxy.mobility.ca|8080").carrier);

        assertEquals("T-Mobile US", MmscInfo.getMmscSetting("").carrier);
        // An unknown hash falls back to the first entry, just like the empty one.
        assertEquals("T-Mobile US", MmscInfo.getMmscSetting("http://unknown|null|80").carrier);
    }

    @Test
    public void preferenceSelectsTheEntryAndItsWifiFlag() {
        Application app = RuntimeEnvironment.getApplication();
        // With no preference set, the first entry applies and supports MMS over Wi-Fi, while the
        // AT&T entry chosen below does not.
        assertTrue(MmscInfo.getMmsOverWifiSupported());

        MessagingPreferenceActivity.setStringPreference(app, MessagingPreferenceActivity.MMSC, ATT);
        assertEquals("AT&T", MmscInfo.getMmscSetting().carrier);
        assertEquals(80, MmscInfo.getMmscSetting().mmsPort);
        assertFalse(MmscInfo.getMmsOverWifiSupported());
    }
}
