/*
 * Collects a user's name, email, country, phone number and timezone, validates them, and starts
 * SMS verification of the number through a REST verify client on a background thread. A successful
 * verify response passes its request id, with a UserInfo built from the form, to
 * ActivationActivity_ under request code 1. onVerifySuccess creates or signs in a Firebase
 * account, then updateDeviceId writes profile and device data, applies default settings and starts
 * the tutorial under request code 2. onActivityResult either closes this screen or moves to
 * MainActivity, depending on which screen returns. The selected country and timezone indexes are
 * state shared by validation, masking and UserInfo building, and the progress and toast helpers
 * post to the UI thread so background work can call them.
 */
package com.welbelia.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.rest.nexmo.NexmoClient;
import com.welbelia.mobile.rest.nexmo.VerifyRequest;
import com.welbelia.mobile.rest.nexmo.VerifyResponse;
import com.welbelia.mobile.util.DeviceUtils;
import com.welbelia.mobile.util.NetworkUtils;
import com.welbelia.mobile.util.PhoneNumberUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;
import com.santalu.maskedittext.MaskEditText;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.rest.spring.annotations.RestService;

/**
 * This class is to verify mobile phone number.
 */
@EActivity(R.layout.activity_active_phone)
public class ActivePhoneActivity extends AppCompatActivity implements ListDialogListener {
    // region Constants
    private static final String TAG = ActivePhoneActivity.class.getSimpleName();
    /**
     * Intent extra key under which checkCode passes the verify request id to the activation
     * screen.
     */
    public static final String EXTRA_KEY_REQUEST_ID = "requestId";
    // endregion

    // region Variables
    @StringArrayRes(R.array.country_code_list)
    String[] mCountryCodes;
    /**
     * Country names, codes and dialing prefixes are parallel arrays: one index selects the same
     * country in all three, so they must stay equal in length and order.
     */
    @StringArrayRes(R.array.country_name_list)
    String[] mCountryNames;
    /**
     * Prefixes are stored without a plus sign; displayCountry adds it, so code "US" with prefix
     * "1" shows as "US(+1)".
     */
    @StringArrayRes(R.array.country_prefix_list)
    String[] mCountryPrefixes;

    private FirebaseAuth mAuth;
    /**
     * Only logs sign-in state; it is attached in onStart and removed in onStop.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Root database reference taken from the application; updateDeviceId builds every write path
     * under the Users node from it.
     */
    private DatabaseReference mDbRef;
    /**
     * Index into the three country arrays. It stays 0 when no entry matches the device locale in
     * initViews.
     */
    private int mSelectedCountryIndex;
    /**
     * Index into TimeZone.getAvailableIDs(). The ID is looked up again from that list on each
     * display and in getUserInfo, so the list must keep the same order between calls.
     */
    private int mSelectedTimezoneIndex;
    /**
     * Last dialog created by showProgressDialog; hideProgressDialog dismisses only this one.
     */
    private ProgressDialog mProgressDialog;
    // endregion

    // region UI Components
    @ViewById(R.id.txtCountry)
    EditText mTxtCountry;

    @ViewById(R.id.txtFirstName)
    EditText mTxtFirstName;

    @ViewById(R.id.txtLastName)
    EditText mTxtLastName;

    @ViewById(R.id.txtEmailAddress)
    EditText mTxtEmailAddress;

    @ViewById(R.id.txtPhoneNumber)
    MaskEditText mTxtPhoneNumber;

    @ViewById(R.id.txtTimezone)
    EditText mTxtTimezone;

    // endregion

    // region Android services
    @RestService
    NexmoClient mNexmoClient;
    // endregion

    // region Overridden Methods
    @AfterViews
    void initViews() {
        // Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar is only called when the layout provides a toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Keyboard
        final Window window = getWindow();
        // Pans instead of resizing, so the focused field stays visible when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Firebase
        mAuth = FirebaseAuth.getInstance();
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());

                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };
        mDbRef = ((WelbeLiaApplication)getApplication()).getDbRef();
        // The REST client's root URL comes from a string resource and must be set before verify is
        // called.
        mNexmoClient.setRootUrl(getString(R.string.nexmo_root_url));

        // Country
        final String defaultCountryCode = Locale.getDefault().getCountry();
        // Preselects the country whose code equals the locale's country, e.g. locale country "GB"
        // picks the entry with code "GB". The mask is applied only on a match, so with no match no
        // mask is set here.
        for (int i = 0; i < mCountryCodes.length; i++) {
            final String contryCode = mCountryCodes[i];
            if (contryCode.equals(defaultCountryCode)) {
                displayCountry(i);
                mSelectedCountryIndex = i;
                // Must follow the index update, because getPhoneNumberMask reads
                // mSelectedCountryIndex.
                mTxtPhoneNumber.setMask(getPhoneNumberMask());
                break;
            }
        }

        // Timezone
        final String defaultTimezoneId = TimeZone.getDefault().getID();
        final String[] timezoneIds = TimeZone.getAvailableIDs();
        // Same matching for the device's default timezone ID; the index is stored rather than the
        // ID itself.
        for (int i = 0; i < timezoneIds.length; i++) {
            final String timezoneId = timezoneIds[i];
            if (timezoneId.equals(defaultTimezoneId)) {
                displayTimezone(i);
                mSelectedTimezoneIndex = i;
                break;
            }
        }

        // Text Views
        mTxtCountry.setKeyListener(null);
        // With its key listener removed, the country field can't be typed into; the keyboard's
        // Next action jumps straight to the phone number.
        mTxtCountry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mTxtPhoneNumber.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        // Gaining focus opens the country picker as well as the click handler, so moving into the
        // field by keyboard also opens it.
        mTxtCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if(focus) {
                    pickCountry();
                }
            }
        });
        // The timezone field is read-only in the same way and opens its picker on focus.
        mTxtTimezone.setKeyListener(null);
        mTxtTimezone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if(focus) {
                    pickTimezone();
                }
            }
        });

        // Others
        mTxtFirstName.requestFocus();
        // Focus starts on first name, but the keyboard stays hidden until the user taps a field.
        UIUtils.hideKeyboard(this);
        NetworkUtils.checkConnection(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the activation screen and 2 is the tutorial. A result of 1 from
        // activation closes this screen, and a result of 1 from the tutorial opens MainActivity;
        // any other combination is ignored.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        } else if (requestCode == 2 && resultCode == 1) {
            gotoMain();
        }
    }

    // endregion

    // region Actions
    @Click(R.id.btnContine)
    void btnContine_OnClick() {
        verifyPhoneNumber();
    }

    // endregion

    // region Helper Methods
    void verifyPhoneNumber() {
        // Checks run in order and stop at the first failure with a toast: first name, last name, a
        // non-empty phone, a number valid for the selected country, then the email.
        if (TextUtils.isEmpty(mTxtFirstName.getText().toString())) {
            Toast.makeText(this, "First name is missing. Please input your first name.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mTxtLastName.getText().toString())) {
            Toast.makeText(this, "Last name is missing. Please input your last name.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(mTxtPhoneNumber.getText().toString())) {
            Toast.makeText(this, "Phone number is incorrect. Please check your phone number.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Phone number
        String phoneNumber = PhoneNumberUtils.normalizeDigitsOnly(mTxtPhoneNumber.getRawText());

        try {
            final PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();
            final String countryCode = mCountryCodes[mSelectedCountryIndex];
            // Parsing with the selected country's code as the region lets a number typed without
            // its country prefix be read. Parse errors fall into the catch and show the same
            // message as an invalid number.
            final Phonenumber.PhoneNumber phoneObj = phoneUtils.parse(phoneNumber, countryCode);
            if (!PhoneNumberUtil.getInstance().isValidNumber(phoneObj)) {
                Toast.makeText(this, "Phone number is incorrect. Please check your phone number.", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception ex) {
            Toast.makeText(this, "Phone number is incorrect. Please check your phone number.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The email must be at least five characters long and match Android's EMAIL_ADDRESS
        // pattern.
        if (mTxtEmailAddress.getText().toString().length() < 5 || !isValidEmail(mTxtEmailAddress.getText().toString())) {
            Toast.makeText(this, "Email address is incorrect. Please check your email address.", Toast.LENGTH_SHORT).show();
            return;
        }
        UIUtils.hideKeyboard(this);

        // The dialog is shown here and hidden by the background overload once a response or an
        // exception arrives.
        showProgressDialog();
        // PhoneNumberUtils.getAccountId builds the number sent for verification from the digits
        // and the selected country code.
        final String fullPhoneNumber = PhoneNumberUtils.getAccountId(phoneNumber, mCountryCodes[mSelectedCountryIndex]);
        verifyPhoneNumber(fullPhoneNumber);
    }

    @Background
    void verifyPhoneNumber(String phoneNumber) {
        // The API key, secret and brand all come from string resources.
        final String apiKey = getResources().getString(R.string.nexmo_api_key);
        final String apiSecret = getResources().getString(R.string.nexmo_api_secret);
        final String brand = getResources().getString(R.string.nexmo_brand);
        VerifyRequest request = new VerifyRequest(apiKey, apiSecret, brand, phoneNumber);
        try {
            VerifyResponse response = mNexmoClient.verify(request);

            ObjectMapper mapper = new ObjectMapper();
            // Logs the whole response serialized as JSON.
            Log.d(TAG, mapper.writeValueAsString(response));
            hideProgressDialog();

            // Status 0 or 10 moves on to code entry with the response's request id; any other
            // status shows the service's error text.
            if ((response.getStatus() == 0) || (response.getStatus() == 10)) {
                checkCode(response.getRequestId());
            } else {
                showToast(response.getErrorText());
            }
        } catch (Exception ex) {
            // Network or mapping failures dismiss the dialog and show the exception's message.
            Log.e(TAG, "verify failed", ex);
            hideProgressDialog();
            showToast(ex.getMessage());
        }
    }

    void checkCode(final String requestId) {
        // Switches to the UI thread, because it is called from the background verify and
        // getUserInfo reads the form fields.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final UserInfo userInfo = getUserInfo();
                Intent intent = new Intent(ActivePhoneActivity.this, ActivationActivity_.class);
                intent.putExtra(UserInfo.class.getName(), userInfo);
                intent.putExtra(EXTRA_KEY_REQUEST_ID, requestId);
                // Request code 1 pairs with onActivityResult, which finishes this screen when
                // activation returns result 1.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Derives the account id from prefix plus digits, e.g. prefix "44" and digits "7700900123"
     * give "447700900123". It stores that id with the country code and raw phone text in
     * preferences, then creates a Firebase email/password account from it.
     */
    void onVerifySuccess() {
        // Account id
        final String countryPrefix = mCountryPrefixes[mSelectedCountryIndex];
        final String phoneNumber = PhoneNumberUtils.normalizeDigitsOnly(mTxtPhoneNumber.getRawText());
        final String accountId = countryPrefix + phoneNumber;
        PreferenceUtils.saveAccountId(this, accountId);
        PreferenceUtils.savePreference(this, Config.KCountryCode, mCountryCodes[mSelectedCountryIndex]);
        PreferenceUtils.savePreference(this, Config.KPhoneNumber, mTxtPhoneNumber.getRawText());

        // Both the email and the password are derived from the account id, so the same number
        // always maps to the same Firebase credentials.
        final String email = accountId + "@accounts.example";
        final String password = accountId + Config.ReminderSdkSk;
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return;
        }

        mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    updateDeviceId();
                    hideProgressDialog();
                } else {
                    // A collision means an account already exists for this email, so it falls back
                    // to signing in with the same derived credentials. Any other failure is
                    // reported as no connectivity.
                    if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        signIn(email, password);
                    } else {
                        hideProgressDialog();
                        showToast("No internet connectivity.");
                    }
                }
            }
        });
    }

    private void signIn(String email, String password) {
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // updateDeviceId runs before the dialog is hidden and ends by starting the
                    // tutorial.
                    updateDeviceId();
                    hideProgressDialog();
                } else {
                    hideProgressDialog();
                    showToast("No internet connectivity.");
                }
            }
        });
    }

    // endregion

    // region Events - Country
    @Click(R.id.txtCountry)
    void txtCountry_OnClick() {
        pickCountry();
    }

    // endregion

    // region Events - Timezone
    @Click(R.id.txtTimezone)
    void txtTimezone_OnClick() {
        pickTimezone();
    }
    // endregion

    // region Events - List dialog
    @Override
    public void onItemClick(String tag, int which) {
        // The tags match the fragment tags passed to show() in pickCountry and pickTimezone; which
        // is an index into the array that dialog was given.
        if ("Country".equals(tag)) {
            Log.d(TAG, "picked country: " + which);
            displayCountry(which);
            mSelectedCountryIndex = which;
            // Changing the country reloads the phone mask for the new region.
            mTxtPhoneNumber.setMask(getPhoneNumberMask());
        } else if ("Timezone".equals(tag)) {
            Log.d(TAG, "picked timezone: " + which);
            displayTimezone(which);
            mSelectedTimezoneIndex = which;
        }
    }
    // endregion

    // region Methods

    private void pickCountry() {
        final ListDialog listDialog = new ListDialog();
        // The dialog lists names, but the picked index is applied to the code and prefix arrays,
        // so their parallel order matters.
        listDialog.setOptions("Select Country", mCountryNames, this);
        listDialog.show(getSupportFragmentManager(), "Country");
        Log.d(TAG, "pickCountry");
    }

    private void pickTimezone() {
        // Passes the full ID list, so the returned index lines up with TimeZone.getAvailableIDs()
        // as used in displayTimezone and getUserInfo.
        final String[] timezoneIds = TimeZone.getAvailableIDs();
        final ListDialog listDialog = new ListDialog();
        listDialog.setOptions("Select Timezone", timezoneIds, this);
        listDialog.show(getSupportFragmentManager(), "Timezone");
        Log.d(TAG, "pickTimezone");
    }

    private void displayCountry(int position) {
        // Shows the code followed by the prefix in parentheses with a plus, e.g. "US(+1)".
        final String country = String.format("%s(+%s)",
                mCountryCodes[position],
                mCountryPrefixes[position]);
        mTxtCountry.setText(country);
    }

    private void displayTimezone(int position) {
        final String[] timezoneIds = TimeZone.getAvailableIDs();
        final String timezoneId = timezoneIds[position];
        mTxtTimezone.setText(timezoneId);
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    private UserInfo getUserInfo() {
        final UserInfo userInfo = new UserInfo();
        userInfo.setFirstName(mTxtFirstName.getText().toString());
        userInfo.setLastName(mTxtLastName.getText().toString());
        userInfo.setCountryCode(mCountryCodes[mSelectedCountryIndex]);

        // The stored phone is built by getAccountId from the raw field text and the country code,
        // not from the digit-normalized text used during validation.
        final String phoneNumber = PhoneNumberUtils.getAccountId(mTxtPhoneNumber.getRawText(),
                mCountryCodes[mSelectedCountryIndex]);
        userInfo.setPhoneNumber(phoneNumber);

        userInfo.setEmailAddress(mTxtEmailAddress.getText().toString());
        // Turns the stored index back into a timezone ID.
        userInfo.setTimezone(TimeZone.getAvailableIDs()[mSelectedTimezoneIndex]);
        return userInfo;
    }

    /**
     * Caches the profile in the application, writes device, profile and timezone data to the
     * database, applies default settings, then opens the tutorial. It needs the account id that
     * onVerifySuccess saved to preferences, since every path is built from it.
     */
    private void updateDeviceId() {
        final UserInfo userInfo = getUserInfo();
        // Update local cache.
        ((WelbeLiaApplication)getApplication()).setCurrentUserInfo(userInfo);

        // Update firebase
        final String accountId = PreferenceUtils.getAccountId(this);
        // The path is Users/<accountId>/DeviceTokens/<deviceId>, one child per device, so each
        // device registers separately under the account; its value holds the platform and the push
        // token.
        DatabaseReference itemsRef = mDbRef.child(Config.FBUsers).child(accountId).child(Config.DeviceTokens);
        final String deviceId = DeviceUtils.getDeviceId(this);
        DatabaseReference itemRef = itemsRef.child(deviceId);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("deviceType", "Android");
        final String deviceToken = FirebaseInstanceId.getInstance().getToken();
        map.put("deviceToken", deviceToken);
        itemRef.setValue(map);

        // Basic Information
        final DatabaseReference itemsRefBasicInformation = mDbRef.child(Config.FBUsers)
                .child(accountId)
                .child(Config.BasicInfo);
        // setValue replaces the whole BasicInfo node with the profile.
        itemsRefBasicInformation.setValue(userInfo.toAnyObject());

        final DatabaseReference timezoneRef = mDbRef.child(Config.FBUsers)
                .child(accountId)
                .child(Config.Settings)
                .child(Config.Timezone);
        // The timezone is also written under Settings/timezone, and the application then applies
        // its zone settings.
        timezoneRef.setValue(userInfo.getTimezone());
        WelbeLiaApplication.getInsance().setUserZoneSettings();

        // Add default setting.
        // Notification
        WelbeLiaApplication.getInsance().setNotificationOn(true);
        WelbeLiaApplication.getInsance().setNotificationSettings();

        // Local Reminder
        WelbeLiaApplication.getInsance().setLocalReminderOn(false);
        WelbeLiaApplication.getInsance().setLocalReminderSettings();

        // Local Urgent Timmer
        WelbeLiaApplication.getInsance().setUrgentTimer(10);
        WelbeLiaApplication.getInsance().setUrgentTimmerSettings();

        // Local History Retention
        WelbeLiaApplication.getInsance().setHistoryRetention(90);
        WelbeLiaApplication.getInsance().setHistoryRetentionSettings();

        // Local Notification Sound
        WelbeLiaApplication.getInsance().setNotificationSound("Default");
        WelbeLiaApplication.getInsance().setNotificationSoundSettings();

        // Local Outstanding Repeat
        WelbeLiaApplication.getInsance().setCurrOutstandingRepeat(0);
        WelbeLiaApplication.getInsance().setOutstandingRepeatSettings();

        // Uses request code 2; when the tutorial returns result 1, onActivityResult opens
        // MainActivity.
        gotoTutorial();
    }

    /**
     * Turns the region's example mobile number in national format into a mask by replacing every
     * digit with '#', e.g. "(201) 555-0123" becomes "(###) ###-####". Returns null if the lookup
     * or the formatting throws.
     */
    private String getPhoneNumberMask() {
        String mask = null;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            final String countryCode = mCountryCodes[mSelectedCountryIndex];
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.getExampleNumberForType(countryCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
            String formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            mask = formattedNumber.replaceAll("\\d", "#");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return mask;
    }

    private void gotoTutorial() {
        final Intent intent = new Intent(this, TutorialActivity.class);
        startActivityForResult(intent, 2);
    }

    private void gotoMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing means Back from MainActivity doesn't return to this screen.
        finish();
    }
    // endregion

    // region Progress Dialog
    protected void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creates a new dialog on every call and swaps its content for the busy layout on
                // a transparent background.
                mProgressDialog = ProgressDialog.show(ActivePhoneActivity.this, null, null);
                mProgressDialog.setContentView(R.layout.view_busy);
                mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
    }

    protected void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if no dialog was shown or it is already dismissed.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    protected void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.showToast(ActivePhoneActivity.this, message);
            }
        });
    }

    /**
     * Long-duration variant of showToast, also posted to the UI thread.
     */
    protected void showToastLong(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.showToastLong(ActivePhoneActivity.this, message);
            }
        });
    }
    // endregion
}
