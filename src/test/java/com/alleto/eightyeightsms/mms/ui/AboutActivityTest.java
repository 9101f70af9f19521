/*
 * Tests the About screen against a billing service installed by BillingStore.install: the version
 * and text fields, the list of products to buy, and what a tap on a product does. Each test that
 * needs billing installs the store before open(), so the activity finds it when it starts; without
 * a store the donate text shows the setup error.
 */
package com.alleto.eightyeightsms.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.alleto.eightyeightsms.mms.BillingStore;
import com.alleto.eightyeightsms.mms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private AboutActivity open() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // Idles after setup so anything the activity queued while starting has run before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(AboutActivity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionAboutAndTheProductsToBuy() throws Exception {
        BillingStore.install(mApp);
        AboutActivity activity = open();

        assertEquals("Version 1", text(activity, R.id.about_version));
        assertEquals(mApp.getString(R.string.about_blurb), text(activity, R.id.about_blurb));
        assertEquals(mApp.getString(R.string.about_donate_text), text(activity, R.id.donate_text));
        ListView list = (ListView) activity.findViewById(R.id.donate_list);
        // Three products are listed; item 1 reads as its title, two spaces, then its price.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Medium donation  $2.49", list.getAdapter().getItem(1));

        // Tapping item 1 asks for a purchase of d100 through an IntentSender; sending it starts
        // the store's buy activity.
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        buy.send();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(StoreBillingService.BUY_ACTION, intent.getAction());
        assertEquals("d100", intent.getStringExtra("productId"));
    }

    @Test
    public void tappingAProductOwnedMeanwhileShowsThePurchaseError() throws Exception {
        StoreBillingService store = BillingStore.install(mApp);
        AboutActivity activity = open();
        // The purchase is recorded after the list is shown, so the tap finds d100 already owned: a
        // toast shows the error and no IntentSender is started.
        store.recordPurchase(mApp.getPackageName(), "d100", 0);

        ((ListView) activity.findViewById(R.id.donate_list)).performItemClick(null, 1, 1);
        assertEquals(mApp.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void donorIsThanked() throws Exception {
        // A purchase of d300 recorded before opening switches the donate text to the thanks
        // string.
        BillingStore.install(mApp).recordPurchase(mApp.getPackageName(), "d300", 0);
        assertEquals(mApp.getString(R.string.about_donate_already_donated_text),
                text(open(), R.id.donate_text));
    }

    @Test
    public void withoutBillingShowsTheSetupError() {
        // No store is installed here, so billing setup fails and the donate text says so.
        assertEquals(mApp.getString(R.string.about_donate_setup_error), text(open(), R.id.donate_text));
    }
}
