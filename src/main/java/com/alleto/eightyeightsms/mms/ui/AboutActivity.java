/*
 * Shows the app version and offers donations through the in-app billing service. onCreate binds
 * the service, and onServiceConnected checks billing support and past donation purchases. If there
 * are none, it fills the list with each product's title and price and keeps the products in mSkus,
 * so a tapped row's position picks its product id. A tap asks the service for a buy intent and
 * launches it for a result, and a successful result refreshes the donation status. The binding is
 * released in onDestroy only if it succeeded.
 */
package com.alleto.eightyeightsms.mms.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.alleto.eightyeightsms.mms.MmsTheme;
import com.alleto.eightyeightsms.mms.MmsVersion;
import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.util.Iab;

import java.util.ArrayList;

/**
 * The about screen: the version, a word on the app, and the donations that the store's billing
 * service offers.
 */
public class AboutActivity extends Activity
        implements ServiceConnection, AdapterView.OnItemClickListener {
    private static final String TAG = "8sms/AboutActivity";

    /**
     * onActivityResult matches this request code to tell a finished donation flow from other
     * results.
     */
    private static final int REQUEST_DONATE = 1;

    /**
     * Set when the service connects and cleared when it disconnects; onItemClick checks it before
     * starting a purchase.
     */
    private IInAppBillingService mIabService;
    /**
     * True only if bindService accepted the bind; onDestroy unbinds only in that case.
     */
    private boolean mBound;
    private TextView mDonateText;
    private ListView mDonateList;
    /**
     * Starts empty so onItemClick always has a list to index, and its order matches the rows given
     * to the adapter.
     */
    private ArrayList<Iab.SkuInfo> mSkus = new ArrayList<Iab.SkuInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MmsTheme.setTheme(this);
        MmsTheme.setIcon(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page);

        ((TextView) findViewById(R.id.about_version)).setText(
                getString(R.string.about_version, String.valueOf(MmsVersion.getVersionCode())));
        mDonateText = (TextView) findViewById(R.id.donate_text);
        mDonateList = (ListView) findViewById(R.id.donate_list);
        mDonateList.setOnItemClickListener(this);

        try {
            // A SecurityException from binding is logged and leaves mBound false, so the setup
            // error below is shown.
            mBound = bindService(Iab.getIabServiceIntent(), this, BIND_AUTO_CREATE);
        } catch (SecurityException se) {
            Log.e(TAG, "onCreate", se);
        }
        if (!mBound) {
            mDonateText.setText(R.string.about_donate_setup_error);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBound) {
            unbindService(this);
        }
        super.onDestroy();
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        mIabService = IInAppBillingService.Stub.asInterface(service);
        // Stays null when billing is unsupported, so that case falls through to the setup error.
        ArrayList<Iab.SkuInfo> skus = null;
        if (Iab.isBillingSupported(mIabService)) {
            ArrayList<Iab.PurchaseInfo> purchases = Iab.getDonationPurchases(mIabService);
            // Any existing donation purchase shows a thanks text instead of products, and the list
            // gets no adapter and so no rows to tap.
            if (purchases != null && purchases.size() > 0) {
                mDonateText.setText(R.string.about_donate_already_donated_text);
                return;
            }
            skus = Iab.getPurchasibleSkuDetails(mIabService);
        }
        // Also reached when billing is supported but the product query returns null.
        if (skus == null) {
            mDonateText.setText(R.string.about_donate_setup_error);
            return;
        }
        mSkus = skus;
        ArrayList<String> rows = new ArrayList<String>(skus.size());
        for (Iab.SkuInfo sku : skus) {
            // Two spaces separate title and price, for example "Small donation (8sms)  $0.99".
            rows.add(sku.title + "  " + sku.price);
        }
        mDonateText.setText(R.string.about_donate_text);
        mDonateList.setAdapter(new ArrayAdapter<String>(this, R.layout.purchase_donate_item,
                R.id.text_donate_item, rows));
    }

    public void onServiceDisconnected(ComponentName name) {
        mIabService = null;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the service disconnected, buyIntent stays null and the toast below is shown.
        // Otherwise the row position indexes mSkus, which is in the same order as the rows.
        PendingIntent buyIntent = (mIabService == null) ? null
                : Iab.getBuyIntent(mSkus.get(position).productId, "", mIabService);
        try {
            if (buyIntent != null) {
                // The empty fill-in intent and zero flags change nothing in the buy intent, and
                // its outcome comes back to onActivityResult under REQUEST_DONATE.
                startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_DONATE,
                        new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "onItemClick", e);
        }
        // Reached when there is no buy intent or launching it threw.
        Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished purchase changes the donation status that decides ads and analytics.
        if (requestCode == REQUEST_DONATE && resultCode == RESULT_OK) {
            MmsVersion.refreshDonateStatus();
        }
    }
}
