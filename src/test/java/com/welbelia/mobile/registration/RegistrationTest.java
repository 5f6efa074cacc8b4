/*
 * Drives registration end to end under Robolectric. With no stored account, the splash sends the
 * user to the phone screen. That screen validates the form and asks a local verify HTTP server for
 * a request id. The activation screen checks the code that server issued, and the tutorial's
 * result then lets activation start the main screen. Each test starts from TestSupport.reset() and
 * a fresh server on port 18089, and reads records back by path, such as Users/<account>/Settings.
 * Work that comes back from background threads is waited for with await, which polls and idles the
 * main looper between checks.
 */
package com.welbelia.mobile.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welbelia.mobile.ActivationActivity_;
import com.welbelia.mobile.ActivePhoneActivity;
import com.welbelia.mobile.ActivePhoneActivity_;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.SplashActivity;
import com.welbelia.mobile.TestSupport;
import com.welbelia.mobile.TutorialActivity;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.util.PhoneNumberUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import nexmo.NexmoVerifyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Splash (no account) -> registration -> activation by the Nexmo stand-in's code -> tutorial ->
 * main screen, and a later start with the account stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Account key expected for the US number that register types: country code 1 followed by the
     * ten typed digits "2015550123".
     */
    private static final String ACCOUNT = "12015550123";

    /**
     * Server returned by NexmoVerifyServer.start. It is stopped after each test, and also early in
     * the unreachable-service test so that nothing answers on its port.
     */
    private HttpServer mNexmo;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mNexmo = NexmoVerifyServer.start(18089);
        // Fixes ANDROID_ID to "device1", the key under which the device token record is later read
        // at Users/<account>/DeviceTokens/device1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
    }

    @After
    public void tearDown() {
        mNexmo.stop(0);
    }

    @Test
    public void newUserRegistersActivatesSeesTutorialAndReachesMain() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper by 2.5 s of simulated time lets the splash's delayed step run.
        // With no stored account, that step starts the phone screen and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivePhoneActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The phone screen is built from the splash's own intent, so it receives whatever extras
        // the splash put on it.
        ActivePhoneActivity_ phone = Robolectric.buildActivity(ActivePhoneActivity_.class, next).setup().get();
        Intent activationIntent = register(phone);
        ActivationActivity_ activation = Robolectric.buildActivity(ActivationActivity_.class, activationIntent).setup().get();
        // The request id the phone screen passed on is the key codeFor uses to find the code the
        // server issued, so the right code is typed.
        String requestId = activationIntent.getStringExtra(ActivePhoneActivity.EXTRA_KEY_REQUEST_ID);
        text(activation, R.id.txtActivationCode, NexmoVerifyServer.codeFor(requestId));
        activation.findViewById(R.id.btnStart).performClick();
        // Polled rather than read at once, because the code check completes off the main thread.
        Intent tutorialIntent = awaitStarted(activation);
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());

        // BasicInfo must match exactly, so phoneNumber is stored as the full account key and not
        // as the ten digits typed.
        Map<String, Object> basicInfo = new HashMap<>();
        basicInfo.put("firstName", "Ann");
        basicInfo.put("lastName", "Lee");
        basicInfo.put("countryCode", "US");
        basicInfo.put("phoneNumber", ACCOUNT);
        basicInfo.put("emailAddress", "ann@example.com");
        assertEquals(basicInfo, TestSupport.read("Users/" + ACCOUNT + "/BasicInfo"));
        // Stored numbers come back as Long, so the expected values must be Long too, or Map.equals
        // fails. The timezone is the JVM default because the form's timezone field was left
        // untouched. The key hisoryRetention is spelled as it is stored.
        Map<String, Object> settings = new HashMap<>();
        settings.put("timezone", TimeZone.getDefault().getID());
        settings.put("alwaysNotifyOnReminder", true);
        settings.put("localReminder", false);
        settings.put("urgentTimer", 10L);
        settings.put("hisoryRetention", 90L);
        settings.put("notificationSound", "Default");
        settings.put("outstandingRepeat", 0L);
        settings.put("zone", 1L);
        assertEquals(settings, TestSupport.read("Users/" + ACCOUNT + "/Settings"));
        // A count of 1 under zone 1 agrees with the zone 1 written into this user's settings.
        assertEquals(1L, TestSupport.read("Zones/1/count"));
        Map<String, Object> device = new HashMap<>();
        device.put("deviceType", "Android");
        device.put("deviceToken", FirebaseInstanceId.getInstance().getToken());
        assertEquals(device, TestSupport.read("Users/" + ACCOUNT + "/DeviceTokens/device1"));

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        // Four Next taps with the pager ending on index 3 show that the last tap does not move
        // past the final page.
        for (int i = 0; i < 4; i++) {
            tutorial.findViewById(R.id.lblNext).performClick();
        }
        assertEquals(3, pager.getCurrentItem());
        tutorial.findViewById(R.id.lblPrev).performClick();
        assertEquals(2, pager.getCurrentItem());
        tutorial.findViewById(R.id.lblDone).performClick();
        assertTrue(tutorial.isFinishing());

        // Robolectric does not deliver results on its own. Passing the tutorial's result code to
        // activation runs its result handling, which starts the main screen and finishes
        // activation. The same is then done for the phone screen.
        shadowOf(activation).receiveResult(tutorialIntent, shadowOf(tutorial).getResultCode(), null);
        Intent mainIntent = shadowOf(activation).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertTrue(activation.isFinishing());
        shadowOf(phone).receiveResult(activationIntent, shadowOf(activation).getResultCode(), null);
        assertTrue(phone.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Lets the main screen's startup work settle before back is pressed, which must finish it.
        TestSupport.idle();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void countryAndTimezonePicksUpdateFieldsAndMask() throws Exception {
        // Built without an intent, the phone screen starts with US selected.
        ActivePhoneActivity_ phone = Robolectric.buildActivity(ActivePhoneActivity_.class).setup().get();
        EditText country = phone.findViewById(R.id.txtCountry);
        assertEquals("US(+1)", country.getText().toString());
        // text returns the field's content after its formatter has run, so the mask is checked:
        // "2015550123" shows as "(201) 555-0123".
        assertEquals("(201) 555-0123", text(phone, R.id.txtPhoneNumber, "2015550123"));

        country.performClick();
        // The row index is looked up in the same country resource array, so the test follows that
        // array's order.
        pick(phone, "Country", Arrays.asList(phone.getResources().getStringArray(R.array.country_code_list)).indexOf("GB"));
        assertEquals("GB(+44)", country.getText().toString());
        // After switching to GB the mask changes: eleven digits with the trunk zero show as "07400
        // 123456".
        assertEquals("07400 123456", text(phone, R.id.txtPhoneNumber, "07400123456"));

        phone.findViewById(R.id.txtTimezone).performClick();
        // Assumes the timezone list rows follow the order of TimeZone.getAvailableIDs().
        pick(phone, "Timezone", Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Europe/London"));
        assertEquals("Europe/London", ((EditText) phone.findViewById(R.id.txtTimezone)).getText().toString());
    }

    @Test
    public void gbNumberTypedWithItsTrunkZeroRegistersUnderTheKeyFriendsAddItBy() throws Exception {
        ActivePhoneActivity_ phone = Robolectric.buildActivity(ActivePhoneActivity_.class).setup().get();
        phone.findViewById(R.id.txtCountry).performClick();
        pick(phone, "Country", Arrays.asList(phone.getResources().getStringArray(R.array.country_code_list)).indexOf("GB"));
        // System.out is captured because the printed line is checked for the key the code was
        // issued to. The finally block restores it even if registration fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Intent activationIntent;
        try {
            activationIntent = register(phone, "07400 123456");
        } finally {
            System.setOut(out);
        }
        // The printed key shows the trunk zero dropped and 44 prefixed: "07400 123456" becomes
        // 447400123456.
        assertTrue(printed.toString().contains("code for 447400123456: "));

        ActivationActivity_ activation = Robolectric.buildActivity(ActivationActivity_.class, activationIntent).setup().get();
        text(activation, R.id.txtActivationCode, NexmoVerifyServer.codeFor(activationIntent.getStringExtra(ActivePhoneActivity.EXTRA_KEY_REQUEST_ID)));
        activation.findViewById(R.id.btnStart).performClick();
        awaitStarted(activation);
        // The key MainActivity gives a friend's contact stored as "+44 7400 123456".
        String account = PhoneNumberUtils.getAccountId("+44 7400 123456", "US");
        // The same key comes from the friend-contact form and from registration, so a friend added
        // by that contact resolves to this account.
        assertEquals("447400123456", account);
        assertEquals(account, PreferenceUtils.getAccountId(activation));
        assertEquals(account, TestSupport.read("Users/" + account + "/BasicInfo/phoneNumber"));
    }

    @Test
    public void eachMissingOrInvalidFieldShowsItsToastAndSendsNothing() throws Exception {
        // Fields are filled one at a time, and each Continue must show the toast for the first
        // field that still fails.
        ActivePhoneActivity_ phone = Robolectric.buildActivity(ActivePhoneActivity_.class).setup().get();
        String badNumber = "Phone number is incorrect. Please check your phone number.";
        assertRefused(phone, "First name is missing. Please input your first name.");
        text(phone, R.id.txtFirstName, "Ann");
        assertRefused(phone, "Last name is missing. Please input your last name.");
        text(phone, R.id.txtLastName, "Lee");
        // An empty number and a three-digit number give the same message.
        assertRefused(phone, badNumber);
        text(phone, R.id.txtPhoneNumber, "123");
        assertRefused(phone, badNumber);
        text(phone, R.id.txtPhoneNumber, "2015550123");
        // Every other field is valid here, so the only failure left is "ann@example" with no
        // dotted domain.
        text(phone, R.id.txtEmailAddress, "ann@example");
        assertRefused(phone, "Email address is incorrect. Please check your email address.");
    }

    @Test
    public void activationRefusesAnEmptyOrWrongCode() throws Exception {
        ActivePhoneActivity_ phone = Robolectric.buildActivity(ActivePhoneActivity_.class).setup().get();
        ActivationActivity_ activation = Robolectric.buildActivity(ActivationActivity_.class, register(phone)).setup().get();

        // An empty code is refused at once with a toast, so no wait is needed.
        activation.findViewById(R.id.btnStart).performClick();
        assertEquals("Activation code is missing. Please input activation code.", ShadowToast.getTextOfLatestToast());

        text(activation, R.id.txtActivationCode, "99999");
        activation.findViewById(R.id.btnStart).performClick();
        // A wrong code is checked remotely and the server's message arrives on a background
        // callback, hence the polling.
        await(() -> "The code provided does not match the expected value".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activation).getNextStartedActivity());
        assertNull(PreferenceUtils.getAccountId(activation));
        // No account id and nothing under Users: registration data is written only after a
        // successful check.
        assertNull(TestSupport.read("Users"));
    }

    @Test
    public void unreachableVerifyServiceHidesTheBusyDialogAndSaysWhy() throws Exception {
        // Stopped before Continue, so the verify request cannot connect.
        mNexmo.stop(0);
        ActivePhoneActivity_ phone = Robolectric.buildActivity(ActivePhoneActivity_.class).setup().get();
        text(phone, R.id.txtFirstName, "Ann");
        text(phone, R.id.txtLastName, "Lee");
        text(phone, R.id.txtPhoneNumber, "2015550123");
        text(phone, R.id.txtEmailAddress, "ann@example.com");
        phone.findViewById(R.id.btnContine).performClick();
        // The busy dialog is shown synchronously by the click, before any network result.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Any toast means the failure has come back. The idle lets the dismissal posted to the
        // main looper run before the dialog is checked.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        TestSupport.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    @Test
    public void storedAccountLogsInAndLoadsItsSettings() throws Exception {
        // Values are written as Integer and read back by the application after the splash logs in.
        Map<String, Object> settings = new HashMap<>();
        settings.put("timezone", "Europe/London");
        settings.put("alwaysNotifyOnReminder", true);
        settings.put("localReminder", true);
        settings.put("urgentTimer", 20);
        settings.put("hisoryRetention", 60);
        settings.put("notificationSound", "Chime");
        settings.put("outstandingRepeat", 2);
        TestSupport.write("Users/" + ACCOUNT + "/Settings", settings);
        Map<String, Object> basicInfo = new HashMap<>();
        basicInfo.put("firstName", "Ann");
        basicInfo.put("phoneNumber", ACCOUNT);
        TestSupport.write("Users/" + ACCOUNT + "/BasicInfo", basicInfo);
        // The stored account id makes the splash take the signed-in path. The contacts permission
        // is granted up front so it is already held when the splash runs.
        PreferenceUtils.saveAccountId(RuntimeEnvironment.getApplication(), ACCOUNT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // getInsance is the accessor's name as declared.
        WelbeLiaApplication app = WelbeLiaApplication.getInsance();
        assertEquals("Europe/London", app.getCurrentUserInfo().getTimezone());
        assertEquals("Ann", app.getCurrentUserInfo().getFirstName());
        assertTrue(app.isNotificationOn());
        assertTrue(app.isLocalReminderOn());
        assertEquals(20, app.getUrgentTimer());
        assertEquals(60, app.getHistoryRetention());
        assertEquals("Chime", app.getNotificationSound());
        assertEquals(2, app.getCurrOutstandingRepeat());
    }

    /** Fills the registration screen validly, continues and gives the activation screen's intent. */
    private static Intent register(ActivePhoneActivity_ phone) throws Exception {
        // Registers with the default US number, giving ACCOUNT.
        return register(phone, "2015550123");
    }

    private static Intent register(ActivePhoneActivity_ phone, String phoneNumber) throws Exception {
        text(phone, R.id.txtFirstName, "Ann");
        text(phone, R.id.txtLastName, "Lee");
        text(phone, R.id.txtPhoneNumber, phoneNumber);
        text(phone, R.id.txtEmailAddress, "ann@example.com");
        phone.findViewById(R.id.btnContine).performClick();
        // Continue triggers a verify request that completes in the background. The assert then
        // checks that the server knows a code for the request id carried by the intent.
        Intent intent = awaitStarted(phone);
        assertEquals(ActivationActivity_.class.getName(), intent.getComponent().getClassName());
        assertTrue(NexmoVerifyServer.codeFor(intent.getStringExtra(ActivePhoneActivity.EXTRA_KEY_REQUEST_ID)) != null);
        return intent;
    }

    /**
     * A refusal means three things: the expected toast, no busy dialog ever created, and no
     * activity started, so nothing was sent.
     */
    private static void assertRefused(ActivePhoneActivity_ phone, String toast) {
        phone.findViewById(R.id.btnContine).performClick();
        TestSupport.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    /**
     * Reads the text back after setText, so any input formatting applied to the field shows in the
     * result.
     */
    private static String text(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        field.setText(value);
        return field.getText().toString();
    }

    private static void pick(ActivePhoneActivity_ phone, String tag, int position) {
        // Idles first so the dialog fragment's transaction commits and the fragment can be found
        // by its tag.
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) phone.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Clicks with a row view taken from the adapter, then idles so the choice is applied to
        // the form fields.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.idle();
    }

    /** The verify and check calls run on a background thread and come back on the main looper. */
    private static Intent awaitStarted(Activity activity) throws Exception {
        // peek does not consume the intent, so it is taken with getNextStartedActivity only once
        // it exists.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Polls against a 10 s wall-clock limit and fails with "timed out" after that. The condition
     * is tested before the first sleep, so it returns at once if already true. Each 20 ms sleep
     * lets background threads progress, and the idle runs the callbacks they posted to the main
     * looper.
     */
    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            TestSupport.idle();
        }
    }
}
