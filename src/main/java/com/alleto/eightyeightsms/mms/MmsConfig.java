/*
 * Loads named int, bool and string values from an XML resource into one static map, which the
 * typed getters read, falling back to a fixed default when a name is missing or holds another
 * type. init must run before any getter. Until then, getters give their defaults. If parsing fails
 * part way, they give whatever was read before the failure. Calling init again clears the map and
 * reloads it.
 */
package com.alleto.eightyeightsms.mms;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Carrier and service settings read from res/xml/mms_config.xml.
 */
public class MmsConfig {
    private static final String TAG = "8sms/MmsConfig";

    /**
     * 300 * 1024 = 307200 bytes, the size limit used when the resource has no int named
     * maxMessageSize.
     */
    private static final int DEFAULT_MAX_MESSAGE_SIZE = 300 * 1024;
    private static final int DEFAULT_MAX_IMAGE_WIDTH = 640;
    private static final int DEFAULT_MAX_IMAGE_HEIGHT = 480;

    /**
     * Holds Integer, Boolean or String values, according to the tag each value came from.
     */
    private static final HashMap<String, Object> sValues = new HashMap<String, Object>();

    /**
     * Reads each &lt;int&gt;, &lt;bool&gt; and &lt;string name=".."&gt; entry; a bad entry is
     * logged and skipped.
     */
    public static void init(Context context) {
        // Clearing first means a reload drops names that were removed from the resource.
        sValues.clear();
        XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                // Elements without a name attribute, and any other tag, are passed over.
                if (null == name || !("int".equals(tag) || "bool".equals(tag) || "string".equals(tag))) {
                    continue;
                }
                // nextText reads up to the element's end tag, so the loop goes on with the next
                // element. An element holding child tags makes it throw, which ends the whole read
                // through the outer catch.
                String text = parser.nextText().trim();
                try {
                    if ("int".equals(tag)) {
                        // A later entry with the same name replaces an earlier one.
                        sValues.put(name, Integer.parseInt(text));
                    } else if ("bool".equals(tag)) {
                        // parseBoolean never throws: any text other than "true", in any case,
                        // stores false.
                        sValues.put(name, Boolean.parseBoolean(text));
                    } else {
                        sValues.put(name, text);
                    }
                } catch (NumberFormatException e) {
                    // Only int parsing can fail here. The entry is left out, so its getter falls
                    // back to the default.
                    Log.e(TAG, "init: bad value for " + name + ": " + text);
                }
            }
        } catch (Exception e) {
            // Any parse or I/O error stops the read; entries stored before it stay in the map.
            Log.e(TAG, "init", e);
        } finally {
            parser.close();
        }
    }

    private static int getInt(String name, int defaultValue) {
        Object value = sValues.get(name);
        // A name stored under another tag, such as <string name="maxMessageSize">, counts as
        // missing.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    private static String getString(String name, String defaultValue) {
        Object value = sValues.get(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * A text needing more SMS segments than this goes as MMS; 0 or less turns the switch off.
     */
    public static int getSmsToMmsTextThreshold() {
        // The default of -1 keeps the switch off when the resource does not set it.
        return getInt("smsToMmsTextThreshold", -1);
    }

    public static String getWebSmsApiUrl() {
        return getString("webSmsApiUrl", null);
    }

    public static String getWebSmsAppUrl() {
        return getString("webSmsAppUrl", null);
    }

    public static int getMaxMessageSize() {
        return getInt("maxMessageSize", DEFAULT_MAX_MESSAGE_SIZE);
    }

    public static int getMaxImageWidth() {
        return getInt("maxImageWidth", DEFAULT_MAX_IMAGE_WIDTH);
    }

    public static int getMaxImageHeight() {
        return getInt("maxImageHeight", DEFAULT_MAX_IMAGE_HEIGHT);
    }
}
