package com.alleto.eightyeightsms.mms.websms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.alleto.eightyeightsms.mms.MmsApp;
import com.alleto.eightyeightsms.mms.MmsConfig;
import com.alleto.eightyeightsms.mms.MmsData;
import com.alleto.eightyeightsms.mms.MmsTheme;
import com.alleto.eightyeightsms.mms.R;
import com.alleto.eightyeightsms.mms.ui.MessageUtils;
import com.alleto.eightyeightsms.mms.ui.MessagingPreferenceActivity;
import com.alleto.eightyeightsms.mms.util.Gcm;

public class WebSmsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        Gcm.GcmRegistrationListener {

    /** Tag for logging */
    private static final String TAG = "8sms/WebSmsActivity";

    /**
     * Keys passed to findPreference after the websms XML is loaded; if a key matched no
     * preference, findPreference would return null and the setter calls in onCreate would throw.
     */
    public static final String WEB_SMS_ENABLE = "pref_key_websms_enable";
    public static final String WEB_SMS_ACCOUNT = "pref_key_websms_account";
    public static final String WEB_SMS_ABOUT = "pref_key_websms_about";
    public static final String WEB_SMS_LINE1_NUMBER = "pref_key_websms_line1_number";
    public static final String WEB_SMS_SIGN_IN = "pref_key_websms_sign_in";
    public static final String WEB_SMS_SIGN_OUT = "pref_key_websms_sign_out";
    public static final String WEB_SMS_REFRESH = "pref_key_websms_refresh";
    public static final String WEB_SMS_PROMPT = "pref_key_websms_prompt2";
    public static final String WEB_SMS_SPLIT_MESSAGE = "pref_key_websms_split_message";
    public static final String WEB_SMS_SPLIT_UNICODE = "pref_key_websms_split_unicode";
    public static final String WEB_SMS_SETTINGS = "pref_key_websms_settings";

    public static final String WEB_SMS_CATEGORY_ACCOUNT = "pref_category_websms_account";
    public static final String WEB_SMS_CATEGORY_SETTINGS = "pref_category_websms_settings";

    /**
     * These keys are read from MmsData rather than the user's preferences; balances are stored as
     * strings and expiries as seconds, as getAccountSummary shows.
     */
    public static final String WEB_SMS_SUPPORT = "websms_support";
    public static final String WEB_SMS_LINE1_API_KEY = "web_sms_line1_api_key";
    public static final String WEB_SMS_LINE1_API_NUMBER  = "web_sms_line1_number";

    public static final String WEB_SMS_LINE1_FREE_BALANCE = "web_sms_line1_free_balance";
    public static final String WEB_SMS_LINE1_FREE_EXPIRY  = "web_sms_line1_free_expiry";
    public static final String WEB_SMS_LINE1_BILLED_BALANCE = "web_sms_line1_billed_balance";
    public static final String WEB_SMS_LINE1_BILLED_EXPIRY  = "web_sms_line1_billed_expiry";

    private PreferenceCategory mWebSmsCategoryAccount;
    private CheckBoxPreference mWebSmsEnable;
    private EditTextPreference mWebSmsLine1Number;
    private EditTextPreference mWebSmsSignIn;
    private Preference mWebSmsAccount;
    private Preference mWebSmsAbout, mWebSmsRefresh, mWebSmsSignOut;

    private static final String ACTION_PREFIX = "com.alleto.eightyeightsms.mms.websms.WebSmsActivity";
    /**
     * REFRESH and OTK_PAYLOAD are the actions onReceive acts on.
     */
    public static final String ACTION_REFRESH   = ACTION_PREFIX + ".REFRESH";
    public static final String ACTION_WAIT_TOKEN = ACTION_PREFIX + ".WAIT_TOKEN";
    public static final String ACTION_OTK_PAYLOAD = ACTION_PREFIX + ".OTK_PAYLOAD";

    // local broadcast receiver.
    private BroadcastReceiver mReceiver;

    /**
     * Registered only between onStart and onStop, so broadcasts sent while the screen is stopped
     * are not seen here.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_REFRESH.equals(action)) {
                // Passing true re-enables items that a click disabled while its service action was
                // running.
                refreshUI(true);
            } else if (ACTION_OTK_PAYLOAD.equals(action)) {
                // The broadcast intent itself carries the path and one-time key.
                continueOtk(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and icon are applied before super.onCreate so the window is built with them.
        MmsTheme.setTheme(this);
        MmsTheme.setIcon(this);
        super.onCreate(savedInstanceState);

        // so we can receive local broadcasts
        mReceiver = new LocalBroadcastReceiver();

        // The preferences must be inflated before any findPreference call. The fields keep their
        // references even after refreshUI removes an item from the category, so it can be added
        // back later.
        addPreferencesFromResource(R.xml.websms);
        mWebSmsCategoryAccount = (PreferenceCategory)findPreference(WEB_SMS_CATEGORY_ACCOUNT);
        mWebSmsAbout = findPreference(WEB_SMS_ABOUT);
        mWebSmsAbout.setOnPreferenceClickListener(this);
        mWebSmsEnable = (CheckBoxPreference)findPreference(WEB_SMS_ENABLE);
        mWebSmsEnable.setOnPreferenceChangeListener(this);
        mWebSmsLine1Number = (EditTextPreference)findPreference(WEB_SMS_LINE1_NUMBER);
        // Null makes the summary use the stored or device-derived number.
        mWebSmsLine1Number.setSummary(getLine1NumberSummary(null));
        mWebSmsLine1Number.setOnPreferenceChangeListener(this);
        mWebSmsSignIn = (EditTextPreference)findPreference(WEB_SMS_SIGN_IN);
        mWebSmsSignIn.setOnPreferenceChangeListener(this);
        mWebSmsAccount = findPreference(WEB_SMS_ACCOUNT);
        mWebSmsAccount.setSummary(getAccountSummary());
        mWebSmsAccount.setOnPreferenceClickListener(this);
        mWebSmsRefresh = findPreference(WEB_SMS_REFRESH);
        mWebSmsRefresh.setOnPreferenceClickListener(this);
        mWebSmsSignOut = findPreference(WEB_SMS_SIGN_OUT);
        mWebSmsSignOut.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onStop removes all three registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(ACTION_REFRESH));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(ACTION_WAIT_TOKEN));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(ACTION_OTK_PAYLOAD));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onStop();
     }

    @Override
    protected void onResume() {
        super.onResume();

        // False keeps an item disabled when returning to the screen (for example from the browser)
        // while its action is still running; only a REFRESH broadcast re-enables items.
        refreshUI(false);
    }

    /**
     * Every branch sets each account item explicitly, so the result depends only on the current
     * number and sign-in state. For example, an empty number leaves only the number entry
     * editable, while a number plus a signed-in state locks the number and shows Account, Refresh
     * and Sign out.
     */
    private void refreshUI(boolean enableButtons) {
        boolean hasLine1 = !TextUtils.isEmpty(getLine1Number(this));
        boolean isSignedIn = WebSmsService.isSignedIn(this);

        // handle category/item visiblity
        if (!hasLine1) {
            mWebSmsLine1Number.setEnabled(true);
            mWebSmsCategoryAccount.removePreference(mWebSmsSignIn);
            mWebSmsCategoryAccount.removePreference(mWebSmsAccount);
            mWebSmsCategoryAccount.removePreference(mWebSmsRefresh);
            mWebSmsCategoryAccount.removePreference(mWebSmsSignOut);
        } else if (isSignedIn) {
            mWebSmsLine1Number.setEnabled(false);
            mWebSmsCategoryAccount.removePreference(mWebSmsSignIn);
            mWebSmsCategoryAccount.addPreference(mWebSmsAccount);
            mWebSmsCategoryAccount.addPreference(mWebSmsRefresh);
            mWebSmsCategoryAccount.addPreference(mWebSmsSignOut);
            // Rebuilt on each refresh because a query can change the stored balances.
            mWebSmsAccount.setSummary(getAccountSummary());
        } else {
            mWebSmsLine1Number.setEnabled(true);
            mWebSmsCategoryAccount.addPreference(mWebSmsSignIn);
            mWebSmsCategoryAccount.removePreference(mWebSmsAccount);
            mWebSmsCategoryAccount.removePreference(mWebSmsRefresh);
            mWebSmsCategoryAccount.removePreference(mWebSmsSignOut);
        }

        // ensure we aren't still disabled from the last call:
        if (enableButtons) {
            mWebSmsAbout.setEnabled(true);
            mWebSmsSignIn.setEnabled(true);
            mWebSmsAccount.setEnabled(true);
            mWebSmsRefresh.setEnabled(true);
            mWebSmsSignOut.setEnabled(true);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // True is returned for every preference, including ones not matched below.
        boolean handled = true;
        if (preference == mWebSmsAbout) {
            // When signed out, startWebsite opens the browser directly, so nothing would re-enable
            // About.
            if (WebSmsService.isSignedIn(this)) {
                // About is disabled only when signed in, because only that path starts the service,
                // whose REFRESH after the OTK broadcast re-enables it. Else nothing would.
                mWebSmsAbout.setEnabled(false);
            }
            startWebsite("/help");
        } else if (preference == mWebSmsAccount) {
            // Stays disabled until a REFRESH broadcast calls refreshUI(true).
            mWebSmsAccount.setEnabled(false);
            startWebsite("/payments");
        } else if (preference == mWebSmsRefresh) {
            mWebSmsRefresh.setEnabled(false);
            // True marks this as a user-requested query; the enable and registration paths pass
            // false.
            startQuery(true);
        } else if (preference == mWebSmsSignOut) {
            mWebSmsSignOut.setEnabled(false);
            startDeauth();
        }
        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean setValue = true;
        // Returning false rejects the change, so the stored value stays as it was. Unchecking only
        // stores false and starts nothing.
        if (preference == mWebSmsEnable) {
            // ensure Google Play Services are available on enable:
            if ((Boolean)newValue) {
                // If Play Services are unavailable, false is returned and the box stays unchecked.
                setValue = Gcm.isGooglePlayServicesAvailable(this, true);
                if (setValue) {
                    if (Gcm.isRegistered()) {
                        startQuery(false);
                    } else {
                        // The result comes back through onGcmRegistrationResult.
                        Gcm.registerInBackground(this, this);
                    }
                }
            }
        } else if (preference == mWebSmsLine1Number) {
            // The number is stored first because both the summary and refreshUI read it back from
            // preferences.
            setLine1Number(this, (String)newValue);
            mWebSmsLine1Number.setSummary(getLine1NumberSummary(null));
            refreshUI(false);
        } else if (preference == mWebSmsSignIn) {
            String value = (String)newValue;
            if (!TextUtils.isEmpty(value)) {
                mWebSmsSignIn.setEnabled(false);
                startAuthPassword(value);
            }
            // Always false, so the text typed into the sign-in field is never persisted as a
            // preference; it is only handed to the service.
            setValue = false;
        }
        return setValue;
    }

    @Override
    public void onGcmRegistrationResult(boolean success) {
        if (success) {
            startQuery(false);
        } else {
            // onPreferenceChange already returned true, so the stored value is true and must be
            // reset here.
            mWebSmsEnable.setChecked(false);
            // tell the user something bad happened during setup:
            Toast.makeText(this, R.string.web_sms_setup_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initiate a launch of specified path on {@link MmsConfig#getWebSmsAppUrl()}
     * @param path a valid page or sub-page requested on {@link MmsConfig#getWebSmsAppUrl()}
     */
    public void startWebsite(String path) {
        // already signed in: OTK generate at service layer, continue at UI layer
        if (WebSmsService.isSignedIn(this)) {
            // The path goes in EXTRA_TEXT, the same extra continueOtk reads from the OTK_PAYLOAD
            // broadcast to rebuild the URL.
            Intent generateOtk = new Intent(WebSmsService.ACTION_OTK);
            generateOtk.putExtra(Intent.EXTRA_TEXT, path);
            WebSmsService.startWebSmsService(this, generateOtk);
        } else { // no signed in: blind launch of URL is best effort
            launchBrowser(path, null);
        }
    }

    public void continueOtk(Intent extras) {
        // The path and one-time key both come from the broadcast extras.
        launchBrowser(extras.getStringExtra(Intent.EXTRA_TEXT), extras.getStringExtra(WebSmsService.EXTRA_OTK));
    }

    public void launchBrowser(String path, String otk) {
        // the number and OTK are only appended when an OTK is given
        Uri url = Uri.parse(MmsConfig.getWebSmsAppUrl() + path);
        if (!TextUtils.isEmpty(otk)) {
            String number = MmsData.getString(WEB_SMS_LINE1_API_NUMBER, "");
            if (!TextUtils.isEmpty(number)) {
                // With number N and key K this gives base + "/help?number=N&otk=K". The values are
                // appended as raw text, and with no stored number the plain URL is opened.
                url = Uri.parse(url + "?number=" + number + "&otk=" + otk);
            }
        }

        startActivity(new Intent(Intent.ACTION_VIEW, url));
    }

    /**
     * Start processes to register a new account if we have GCM.
     * IMPORTANT: do not call this unless we have GCM and a registrationId
     */
    public void startRegister() {
        // No extras are set; the action alone tells the service what to do.
        Intent register = new Intent(WebSmsService.ACTION_REGISTER);
        WebSmsService.startWebSmsService(this, register);
    }

    public void startAuthToken(String token) {
        Intent authtoken = new Intent(WebSmsService.ACTION_AUTH_TOKEN);
        // Each starter below only builds an intent with an action and extras. The token, or the
        // password in startAuthPassword, travels in EXTRA_TEXT.
        authtoken.putExtra(Intent.EXTRA_TEXT, token);
        WebSmsService.startWebSmsService(this, authtoken);
    }

    public void startAuthPassword(String password) {
        Intent authpassword = new Intent(WebSmsService.ACTION_AUTH_PASSWORD);
        authpassword.putExtra(Intent.EXTRA_TEXT, password);
        WebSmsService.startWebSmsService(this, authpassword);
    }

    public void startDeauth() {
        Intent deauth = new Intent(WebSmsService.ACTION_DEAUTH);
        WebSmsService.startWebSmsService(this, deauth);
    }

    public void startQuery(boolean noisy) {
        Intent query = new Intent(WebSmsService.ACTION_QUERY);
        // Carried to the service as EXTRA_NOISY; true only from the Refresh item.
        query.putExtra(WebSmsService.EXTRA_NOISY, noisy);
        WebSmsService.startWebSmsService(this, query);
    }

    /**
     * Is the MMS config set to enable WebSMS?
     *
     * @param context Launching context
     * @return True if enabled, False otherwise
     */
    public static boolean getWebSmsSupported(Context context) {
        // Read from MmsData config, not from the user-controlled preferences.
        return MmsData.getBoolean(WEB_SMS_SUPPORT, false);
    }

    /**
     * Is WebSMS enabled (requires support be enabled too)?
     *
     * @param context Launching context
     * @return True if enabled, False otherwise
     */
    public static boolean getWebSmsEnabled(Context context) {
        // Both the support flag and the user's checkbox must be true.
        return getWebSmsSupported(context) &&
                MessagingPreferenceActivity.getBooleanPreference(context, WEB_SMS_ENABLE, false);
    }


    /**
     * Short cut method to get the WebSMS prompt setting.
     *
     * @param context Launching context
     * @return The WebSMS prompt setting.
     */
    public static boolean getWebSmsPrompt(Context context) {
        // Chained through getWebSmsEnabled, so the prompt also requires support and enablement.
        return getWebSmsEnabled(context) &&
                MessagingPreferenceActivity.getBooleanPreference(context, WEB_SMS_PROMPT, false);
    }

    /**
     * Get the user-defined the 'Line 1' phone number for use in WebSMS
     */
    public static String getLine1Number(Context context) {
        // The stored value carries a leading '+', as written by setLine1Number.
        String number = MessagingPreferenceActivity.getStringPreference(context, WEB_SMS_LINE1_NUMBER, "");
        // if number is missing, try to get one and format to E.164:
        if (TextUtils.isEmpty(number)) {
            // The device number is used only as a fallback and is not saved back to preferences.
            number = MessageUtils.getLocalNumber();
            if (number != null) {
                String cc = MmsApp.getApplication().getCurrentCountryIso();
                if (cc != null) {
                    // If no country is known or formatting fails, the raw device number is kept.
                    String e164Number = PhoneNumberUtils.formatNumberToE164(number, cc);
                    if (e164Number != null) {
                        number = e164Number;
                    }
                }
            } else {
                // A null device number becomes empty, so callers get "" rather than null.
                number = "";
            }
        }
        // The leading '+' is stripped so callers get digits only, e.g. "+123" becomes "123".
        return number.replaceAll("^\\+", "");
    }

    /**
     * Set the user-defined the 'Line 1' phone number for use with WebSMS.
     * A non-empty number is always saved with a leading '+'.
     */
    public static void setLine1Number(Context context, String number) {
        // Both "123" and "+123" are stored as "+123"; an empty or null value is stored unchanged.
        MessagingPreferenceActivity.setStringPreference(
                context, WEB_SMS_LINE1_NUMBER, !TextUtils.isEmpty(number) ? "+" + number.replaceAll("^\\+", "") : number);
    }

    /**
     * Make the UI look nice for the Line 1 field. Summary string should have
     * the number appended if present in the actual prefs value
     */
    public String getLine1NumberSummary(String number) {
        String summary = getString(R.string.pref_summary_websms_line1_number);
        // getLine1Number already returns the number without '+', so either branch yields bare
        // digits and one '+' is added below.
        String formatted = TextUtils.isEmpty(number) // note: needs un-formatted E.164
                ? getLine1Number(this) : number.replaceAll("^\\+", "");
        if (!TextUtils.isEmpty(formatted))
            formatted = "+" + formatted;
        // A newline is used only when both parts exist, e.g. summary S and number 123 give
        // "S\n+123". If both are empty, the method returns null.
        String separator = !TextUtils.isEmpty(summary) && !TextUtils.isEmpty(formatted)
                ? "\n" : "";
        return TextUtils.isEmpty(summary) && TextUtils.isEmpty(formatted) ? null :
            summary + separator + formatted;
    }

    /**
     * Make a friendly summary to show user account status
     */
    public String getAccountSummary() {
        String summary = "";
        String balance = MmsData.getString(WEB_SMS_LINE1_FREE_BALANCE, "");
        // expires is a long, so expires * 1000 is computed in long arithmetic and cannot overflow
        // int when turning seconds into milliseconds.
        long expires = MmsData.getInt(WEB_SMS_LINE1_FREE_EXPIRY, 0);
        float parsedBalance = 0f;
        try {
            // Empty or non-numeric text counts as zero. Only a positive balance produces a line,
            // and the raw string, not the parsed float, is what is shown.
            parsedBalance = Float.parseFloat(balance);
        } catch (NumberFormatException ex) {
            // unparsable balance counts as zero
        }
        if (parsedBalance > 0f) {
            summary = getString(R.string.websms_account_summary_free,
                    balance, MessageUtils.formatTimeStampString(this, expires * 1000, true));
        }

        // Same handling for the billed balance; it is joined after a newline when a free line
        // already exists.
        balance = MmsData.getString(WEB_SMS_LINE1_BILLED_BALANCE, "");
        expires = MmsData.getInt(WEB_SMS_LINE1_BILLED_EXPIRY, 0);
        parsedBalance = 0f;
        try {
            parsedBalance = Float.parseFloat(balance);
        } catch (NumberFormatException ex) {
            // unparsable balance counts as zero
        }
        if (parsedBalance > 0f) {
            if (!TextUtils.isEmpty(summary)) {
                summary += "\n";
            }
            summary +=
                    getString(R.string.websms_account_summary_billed,
                            balance, MessageUtils.formatTimeStampString(this, expires * 1000, true));
        }
        // Null when neither balance is positive, so the preference shows no summary.
        return TextUtils.isEmpty(summary) ? null : summary;
    }
}
