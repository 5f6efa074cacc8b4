/*
 * Shows a title-less splash screen, then moves on after a two-second delay. When an account id is
 * stored, it logs in through the application object and syncs contacts once READ_CONTACTS is
 * granted or not needed. A permission prompt resumes in onRequestPermissionsResult. Each branch
 * ends in postDelayed, which calls start to pick the next screen and close the splash.
 */
package com.welbelia.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        WelbeLiaApplication.getInsance().getThemeSettings();

        String accountId = PreferenceUtils.getAccountId(this);
        if (!TextUtils.isEmpty(accountId)) {
            ((WelbeLiaApplication) getApplication()).login(this);

            // Runtime permission checks only apply above API 22; on older versions the permission
            // is granted at install, so the sync runs straight away.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is matched in onRequestPermissionsResult, and navigation waits
                // until the user answers.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, 1);
            }
            else {
                ((WelbeLiaApplication) getApplication()).syncContacts();
                postDelayed();
            }
        }
        else {
            postDelayed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == 1) {
            // An empty grantResults array means the request was interrupted, which is handled like
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((WelbeLiaApplication) getApplication()).syncContacts();
                postDelayed();
            }
            else {
                UIUtils.showToast(this, "No permissions to obtain your local contacts.");
                // A denial only skips the contact sync; the user still moves on.
                postDelayed();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void postDelayed() {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                SplashActivity.this.start();
            }
        }, 2000);
    }

    private void start() {

        Intent intent;
        // The account id is read again here rather than reusing the value from onCreate.
        if (TextUtils.isEmpty(PreferenceUtils.getAccountId(this))) {
            intent = new Intent(this, ActivePhoneActivity_.class);
        }
        else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);

        // Only whether a Firebase token exists is logged, not its value.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "device token available: " + (token != null));

        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first Back press is consumed so the splash cannot be left while the delayed start is
        // pending; repeats and all other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }

        return false;
    }
}
