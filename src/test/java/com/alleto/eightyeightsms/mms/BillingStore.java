/*
 * Registers the billing service class under the store's package with an intent filter for the bind
 * action. It creates the service and tells Robolectric to hand over the service's binder when that
 * intent is bound. It then adds three donation products and returns the service, so tests can
 * record purchases on it.
 */
package com.alleto.eightyeightsms.mms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs the store's billing service stand-in as the store's would be installed: a service of
 * its package answering the billing bind action, bound through Robolectric's bind hook.
 */
public final class BillingStore {
    private BillingStore() {
    }

    public static StoreBillingService install(Application app) throws Exception {
        ComponentName component = new ComponentName(StoreBillingService.STORE_PACKAGE,
                StoreBillingService.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The service and its bind-action filter let the package manager resolve a bind intent
        // with that action to this component.
        pm.addServiceIfNotPresent(component);
        pm.addIntentFilterForService(component, new IntentFilter(StoreBillingService.BIND_ACTION));
        StoreBillingService store = Robolectric.setupService(StoreBillingService.class);
        Intent bind = new Intent(StoreBillingService.BIND_ACTION).setComponent(component);
        // Binding an intent equal to bind now connects to component and delivers the binder from
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, store.onBind(bind));
        // Each call gives a product id, price, title and description; AboutActivity shows the
        // title and price as a row.
        store.addProduct("d40", "$0.99", "Small donation (8sms)", "Thanks");
        store.addProduct("d100", "$2.49", "Medium donation (8sms)", "Thanks a lot");
        store.addProduct("d200", "$4.99", "Large donation (8sms)", "Thanks a ton");
        return store;
    }
}
