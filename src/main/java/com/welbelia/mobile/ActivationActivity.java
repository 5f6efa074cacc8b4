/*
 * Checks an activation code with a REST verification service, then signs the user into Firebase
 * Auth and records this device's token. The flow starts when a click passes a non-empty code to
 * verifyCode, which runs in the background. On status 0, onVerifySuccess creates an account keyed
 * on the phone number's digits, or signs in if that account already exists. updateDeviceId then
 * stores the device token and opens the tutorial for a result, and a tutorial result of 1 opens
 * the main screen. The launching intent must carry a UserInfo under its class name and a
 * "requestId" string. Background and callback paths reach the UI only through runOnUiThread.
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
import android.view.MenuItem;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.rest.nexmo.CheckRequest;
import com.welbelia.mobile.rest.nexmo.CheckResponse;
import com.welbelia.mobile.rest.nexmo.NexmoClient;
import com.welbelia.mobile.util.DeviceUtils;
import com.welbelia.mobile.util.PhoneNumberUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.rest.spring.annotations.RestService;

@EActivity(R.layout.activity_activation)
public class ActivationActivity extends AppCompatActivity {
    private static final String TAG = ActivationActivity.class.getSimpleName();
    private DatabaseReference mDbRef;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAuth mAuth;
    private UserInfo mUser;
    private ProgressDialog mDialog;
    /**
     * This is the pending verification's identifier from the launching intent, and it is sent with
     * the typed code in the check request.
     */
    private String mRequestId;

    @StringArrayRes(R.array.country_code_list)
    String[] mCountryCodes;

    @StringArrayRes(R.array.country_prefix_list)
    String[] mCountryPrefixes;

    @ViewById(R.id.txtActivationCode)
    EditText mTxtActivationCode;

    /**
     * The annotation framework injects this client. initViews sets its root URL before any check
     * can run.
     */
    @RestService
    NexmoClient mNexmoClient;

    /**
     * This runs while the activity is being created, before onStart, so mAuth and mAuthListener
     * exist when onStart registers the listener.
     */
    @AfterViews
    void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        mUser = (UserInfo)getIntent().getSerializableExtra(UserInfo.class.getName());
        mRequestId = getIntent().getStringExtra("requestId");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mAuth = FirebaseAuth.getInstance();
        // The listener only logs the sign-in state. It is added in onStart and removed in onStop,
        // so it is active only while the activity is visible.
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
        mNexmoClient.setRootUrl(getString(R.string.nexmo_root_url));
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Click(R.id.btnStart)
    void btnStart_OnClick() {
        // Only empty input is rejected here; any other text goes to the service unchanged.
        if(TextUtils.isEmpty(mTxtActivationCode.getText().toString())) {
            mTxtActivationCode.setError("Activation code is missing.");
            UIUtils.showToast(this, "Activation code is missing. Please input activation code.");
        }
        else {
            UIUtils.hideKeyboard(this);
            // The busy dialog opens before the background call. Every later failure path, and the
            // final success path in updateDeviceId, closes it again.
            showProgressDialog();
            verifyCode(mTxtActivationCode.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches gotoTutorial. A result of 1 from the tutorial moves on to the
        // main screen, and any other result leaves this screen open.
        if(requestCode == 2) {
            if (resultCode == 1) {
                gotoMain();
            }
        }
    }

    /**
     * Runs on a worker thread, so the network call stays off the UI thread. That is why every UI
     * step reached from here goes through runOnUiThread.
     */
    @Background
    void verifyCode(String code) {
        String nexmoApiKey = getResources().getString(R.string.nexmo_api_key);
        String nexmoApiSecret = getResources().getString(R.string.nexmo_api_secret);
        CheckRequest request = new CheckRequest(nexmoApiKey, nexmoApiSecret, mRequestId, code);
        try {
            CheckResponse response = mNexmoClient.check(request);
            // The response is turned into JSON only for the debug log. A serialization error also
            // lands in the catch block below.
            ObjectMapper mapper = new ObjectMapper();
            String jsonInString = mapper.writeValueAsString(response);
            Log.d(TAG, jsonInString);
            // Status 0 counts as success. Any other status shows the service's own error text.
            if(response.getStatus() == 0) {
                onVerifySuccess();
            }
            else {
                hideProgressDialog();
                showToast(response.getErrorText());
            }
        }
        catch(Exception ex) {
            // Any exception from the request or the logging hides the dialog and shows the
            // exception message as a toast.
            Log.e(TAG, "check failed", ex);
            hideProgressDialog();
            showToast(ex.getMessage());
        }
    }

    /**
     * This is called from the background thread. The Firebase calls inside are asynchronous, and
     * their listeners run later on the main thread.
     */
    void onVerifySuccess() {
        // Non-digits are stripped from the phone number, so "+1 555-0100" becomes "15550100". That
        // account id also keys every database path below.
        final String accountId = PhoneNumberUtils.normalizeDigitsOnly(mUser.getPhoneNumber());
        final String email = accountId + "@accounts.example";
        // The account id is saved before authentication because updateDeviceId reads it back from
        // preferences instead of taking it as a parameter.
        PreferenceUtils.saveAccountId(this, accountId);
        PreferenceUtils.savePreference(this, "KCountryCode", mUser.getCountryCode());
        PreferenceUtils.savePreference(this, "KPhoneNumber", mUser.getPhoneNumber());
        final String password = accountId + "<PASSWORD_SALT>";
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A new account writes its profile and timezone under
                            // Users/<accountId>.
                            DatabaseReference itemsRefBasicInformation = mDbRef.child("Users").child(accountId).child("BasicInfo");
                            itemsRefBasicInformation.setValue(mUser.toAnyObject());
                            DatabaseReference timezoneRef = mDbRef.child("Users").child(accountId).child("Settings").child("timezone");
                            timezoneRef.setValue(mUser.getTimezone());
                            // Update user settings
                            WelbeLiaApplication.getInsance().setUserZoneSettings();
                            WelbeLiaApplication.getInsance().setNotificationOn(true);
                            WelbeLiaApplication.getInsance().setNotificationSettings();
                            WelbeLiaApplication.getInsance().setLocalReminderOn(false);
                            WelbeLiaApplication.getInsance().setLocalReminderSettings();
                            WelbeLiaApplication.getInsance().setUrgentTimer(10);
                            WelbeLiaApplication.getInsance().setUrgentTimmerSettings();
                            WelbeLiaApplication.getInsance().setHistoryRetention(90);
                            WelbeLiaApplication.getInsance().setHistoryRetentionSettings();
                            WelbeLiaApplication.getInsance().setNotificationSound("Default");
                            WelbeLiaApplication.getInsance().setNotificationSoundSettings();
                            WelbeLiaApplication.getInsance().setCurrOutstandingRepeat(0);
                            WelbeLiaApplication.getInsance().setOutstandingRepeatSettings();
                            updateDeviceId();
                        }
                        else {
                            // A collision means an account with this email already exists, so the
                            // same derived credentials are used to sign in. Every other failure
                            // shows the same connectivity message, whatever its cause.
                            if(task.getException() instanceof FirebaseAuthUserCollisionException) {
                                // Account already exists, sign in instead
                                signIn(email, password);
                            }
                            else {
                                hideProgressDialog();
                                showToast("No internet connectivity.");
                            }
                        }
                    }
                });

    }

    /**
     * On success, signIn joins the new-account path at updateDeviceId, skipping the profile write
     * and the default settings.
     */
    private void signIn(String email, String password) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            updateDeviceId();
                        }
                        else {
                            hideProgressDialog();
                            showToast("No internet connectivity.");
                        }
                    }
                });
    }

    /**
     * Stores a map with the device type and the current token under
     * Users/<accountId>/DeviceTokens/<deviceId>. setValue replaces any earlier entry for the same
     * device id.
     */
    private void updateDeviceId() {
        ((WelbeLiaApplication)getApplication()).setCurrentUserInfo(mUser);
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemsRef = mDbRef.child("Users").child(accountId).child("DeviceTokens");
        String deviceId = DeviceUtils.getDeviceId(this);
        DatabaseReference itemRef = itemsRef.child(deviceId);
        // save "deviceType": "Android"
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceType", "Android");
        // save device token
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        map.put("deviceToken", deviceToken);
        itemRef.setValue(map);

        // The dialog is closed here, on the success path, just before the tutorial opens.
        hideProgressDialog();
        gotoTutorial();
    }

    private void gotoTutorial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ActivationActivity.this, TutorialActivity.class);
                // Request code 2 is what onActivityResult checks for.
                startActivityForResult(intent, 2);
            }
        });
    }

    private void gotoMain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ActivationActivity.this, MainActivity.class);
                startActivity(intent);
                // Result 1 goes to whatever started this activity. finish removes this screen, so
                // pressing back from the main screen does not return to it.
                setResult(1);
                finish();
            }
        });
    }

    protected void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a new dialog and overwrites the field, so hideProgressDialog
                // dismisses only the most recent one.
                mProgressDialog = ProgressDialog.show(ActivationActivity.this, null, null);
                mProgressDialog.setContentView(R.layout.view_busy);
                mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });
    }

    protected void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a hide that arrives before any show.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The toast is posted to the UI thread because callers include the background verifyCode.
     */
    protected void showToast(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                UIUtils.showToast(ActivationActivity.this, message);
            }
        });
    }
    /**
     * This dialog is shared by showProgressDialog and hideProgressDialog. Both read and write it
     * only inside runnables on the UI thread.
     */
    private ProgressDialog mProgressDialog;
}
