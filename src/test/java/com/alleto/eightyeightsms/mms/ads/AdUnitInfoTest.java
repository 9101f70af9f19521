/*
 * Checks that an ad unit keeps provider, unit id and contextual flag through a Parcel round trip,
 * and how its key is built.
 */
package com.alleto.eightyeightsms.mms.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdUnitInfoTest {
    @Test
    public void survivesAParcelAndKeysByProviderIdAndContext() {
        Parcel parcel = Parcel.obtain();
        new AdUnitInfo("mopub", "banner", true).writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        AdUnitInfo copy = AdUnitInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("mopub", copy.mProvider);
        assertEquals("banner", copy.mAdUnitId);
        assertTrue(copy.mContextual);
        // The key joins provider and unit id with colons and adds a trailing c only when
        // contextual, as the two-argument unit shows.
        assertEquals("mopub:banner:c", copy.getKey());
        assertEquals("admob:banner", new AdUnitInfo("admob", "banner").getKey());
    }
}
