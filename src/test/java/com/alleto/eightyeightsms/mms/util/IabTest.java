/*
 * Checks Iab's donation helpers against BillingStore, an in-process store bound as
 * IInAppBillingService, so product details, buy intents and purchases come from the state the test
 * records.
 */
package com.alleto.eightyeightsms.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.alleto.eightyeightsms.mms.BillingStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabTest {
    private Application mApp;
    private StoreBillingService mStore;
    private IInAppBillingService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Each test gets a new store installed on the application and reaches it only through the
        // AIDL interface built from its binder, as it would a remote billing service.
        mStore = BillingStore.install(mApp);
        mService = IInAppBillingService.Stub.asInterface(mStore.onBind(new Intent()));
    }

    @Test
    public void skuDetailsKeepTheAskedOrderWithoutTheTitleSuffix() {
        assertTrue(Iab.isBillingSupported(mService));
        // Asks for three products, one of which, d999, the store does not offer; the result drops
        // it, keeps the other two in the order asked and has the title compared whole.
        ArrayList<Iab.SkuInfo> skus = Iab.getSkuDetails(
                new ArrayList<String>(Arrays.asList("d200", "d999", "d40")), mService);

        assertEquals(2, skus.size());
        assertEquals("d200", skus.get(0).productId);
        assertEquals("Large donation", skus.get(0).title);
        assertEquals("$4.99", skus.get(0).price);
        assertEquals("d40", skus.get(1).productId);
    }

    @Test
    public void buyIntentOnlyForAnOfferedProduct() {
        assertNotNull(Iab.getBuyIntent("d40", "", mService));
        // A product the store does not offer gives null rather than an intent.
        assertNull(Iab.getBuyIntent("d999", "", mService));
    }

    @Test
    public void purchasesAreThePurchasedOnesInSkuOrder() throws Exception {
        mStore.recordPurchase(mApp.getPackageName(), "d200", Iab.PURCHASE_STATE_PURCHASED);
        // The canceled purchase is left out, and the two purchased products come back as d40 then
        // d200, the reverse of the order they were recorded in.
        mStore.recordPurchase(mApp.getPackageName(), "d100", Iab.PURCHASE_STATE_CANCELED);
        mStore.recordPurchase(mApp.getPackageName(), "d40", Iab.PURCHASE_STATE_PURCHASED);
        ArrayList<Iab.PurchaseInfo> purchases = Iab.getDonationPurchases(mService);

        assertEquals(2, purchases.size());
        assertEquals("d40", purchases.get(0).productId);
        assertEquals("d200", purchases.get(1).productId);
    }
}
