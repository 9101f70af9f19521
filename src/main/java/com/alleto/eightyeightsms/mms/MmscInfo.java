/*
 * Loads a table of MMSC settings from an XML resource and picks the setting that matches a stored
 * key. init parses the resource once into a LinkedHashMap keyed by MmscSetting.getHash, kept in
 * file order, and remembers the first valid entry as the default. Lookups fall back to that
 * default for an empty or unknown key. init must run before any lookup, because the table and the
 * context are null until then.
 */
package com.alleto.eightyeightsms.mms;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;

import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;

public class MmscInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "8sms/MmscInfo";
    private static LinkedHashMap<String, MmscSetting> mmscInfoTable;
    private static MmscSetting defaultMmscInfo;
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;

        // Parse the mmsc_info xml
        XmlResourceParser parser = context.getResources().getXml(R.xml.mmsc_info);
        mmscInfoTable = process(parser);
        parser.close();
    }

    /**
     * Walks parser events until END_DOCUMENT; only start tags named apn that carry attributes
     * build a setting. Any Throwable ends the walk early and is logged, and the entries gathered
     * so far are still returned.
     */
    private static LinkedHashMap<String,MmscSetting> process(XmlPullParser xml) {
        LinkedHashMap<String,MmscSetting> table = new LinkedHashMap<String,MmscSetting>();
        try {
            do {
                int nextTag = xml.next();
                switch (nextTag) {
                    case XmlPullParser.START_TAG:
                        String tag = xml.getName();
                        if (tag.equals("apn") && xml.getAttributeCount() > 0) {
                            MmscSetting info = new MmscSetting();
                            info.carrier = xml.getAttributeValue(null, "carrier");
                            info.mcc = xml.getAttributeValue(null, "mcc");
                            info.mnc = xml.getAttributeValue(null, "mnc");
                            info.mmsc = xml.getAttributeValue(null, "mmsc");
                            info.mmsProxy = xml.getAttributeValue(null, "mmsproxy");
                            try {
                                // A missing mmsport passes null to parseInt, which throws
                                // NumberFormatException just as a non-numeric value does, so both
                                // cases give port 80.
                                info.mmsPort = Integer.parseInt(xml.getAttributeValue(null, "mmsport"));
                            } catch (NumberFormatException exc) {
                                info.mmsPort = 80;
                            }
                            try {
                                // Any non-zero number turns wifi on, such as 1 or 2; a missing or
                                // non-numeric value leaves it off.
                                int wifi = Integer.parseInt(xml.getAttributeValue(null, "wifi"));
                                info.wifi = (wifi != 0);
                            } catch (NumberFormatException exc) {
                                info.wifi = false;
                            }
                            // Verify required fields are present
                            if (!TextUtils.isEmpty(info.carrier) && !TextUtils.isEmpty(info.mcc) &&
                                !TextUtils.isEmpty(info.mnc) && !TextUtils.isEmpty(info.mmsc)) {
                                String hash = info.getHash();
                                // First one is treated as default
                                if (null == defaultMmscInfo) {
                                    // Set only while null, so the first valid entry becomes the
                                    // default and a later init call does not replace it.
                                    defaultMmscInfo = info;
                                }
                                // Bad if duplicate - map requires unique keys
                                if (table.containsKey(hash)) {
                                    // The earlier entry with this key stays in the table; this one
                                    // is only logged.
                                    Log.e(TAG, "DUPLICATE: " + info);
                                }
                                else {
                                    table.put(hash, info);
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                if (XmlPullParser.END_DOCUMENT == nextTag) {
                    break;
                }
            } while (true);
        }
        catch (Throwable t) {
            Log.e(TAG, "process", t);
        }
        return table;
    }

    public static LinkedHashMap<String,MmscSetting> getMmscInfoTable() {
        return mmscInfoTable;
    }

    public static MmscSetting getMmscSetting() {
        return getMmscSetting(MessagingPreferenceActivity.getMmscHash(sContext));
    }

    /**
     * A null or empty key and a key absent from the table both resolve to the default. The default
     * is itself null when the resource gave no valid entry.
     */
    public static MmscSetting getMmscSetting(String hash) {
        MmscSetting setting;
        if (!TextUtils.isEmpty(hash)) {
            if (mmscInfoTable.containsKey(hash)) {
                setting = mmscInfoTable.get(hash);
            }
            else {
                setting = defaultMmscInfo;
            }
        }
        else {
            setting = defaultMmscInfo;
        }
        return setting;
    }

    public static boolean getMmsOverWifiSupported() {
        MmscInfo.MmscSetting setting = MmscInfo.getMmscSetting();
        // Reports false instead of failing when no setting is available.
        return null == setting ? false : setting.wifi;
    }

    public static class MmscSetting {
        public String carrier;
        public String mcc;
        public String mnc;
        public String mmsc;
        public String mmsProxy;
        public int mmsPort;
        public boolean wifi;

        private String hash;

        /**
         * Built once and cached. One trailing slash is dropped from mmsc, then proxy and port are
         * joined with '|': mmsc 'a/b/', proxy 'p', port 80 gives 'a/b|p|80', and a null proxy
         * appears as 'null'. Later field changes do not alter a cached key. mmsc must be non-null,
         * which process checks before calling.
         */
        public String getHash() {
            if (TextUtils.isEmpty(hash)) {
                hash = mmsc;
                if (hash.endsWith("/")) {
                    hash = hash.substring(0, hash.length() - 1);
                }
                hash += "|" + mmsProxy;
                hash += "|" + mmsPort;
            }
            return hash;
        }

        @Override
        public String toString() {
            return "carrier: " + carrier + " mcc: " + mcc + " mnc: " + mnc + " mmsc: " + mmsc +
                    " mmsproxy: " + mmsProxy + " mmsport: " + mmsPort +
                    " wifi: " + wifi;
        }
    }
}
