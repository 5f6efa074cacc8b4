package com.welbelia.mobile.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.google.firebase.storage.FirebaseStorage;
import com.imnjh.imagepicker.PhotoPickerActivity;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.SplashActivity;
import com.welbelia.mobile.TestSupport;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings tab (MainActivity tab 2) and the profile screen it opens, for a signed-in user
 * whose name, avatar and settings are stored on the account. The tall screen shows every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsFragmentTest {
    private static final String ACCOUNT = "15550001111";
    private static final String SETTINGS = "Users/" + ACCOUNT + "/Settings/";

    private Context mApp;
    private MainActivity mMain;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mApp = RuntimeEnvironment.getApplication();
        PreferenceUtils.saveAccountId(mApp, ACCOUNT);
        Map<String, Object> info = new HashMap<>();
        info.put("firstName", "Ada");
        info.put("lastName", "Lovelace");
        info.put("phoneNumber", ACCOUNT);
        TestSupport.write("Users/" + ACCOUNT + "/BasicInfo", info);
        Map<String, Object> settings = new HashMap<>();
        settings.put("zone", 1);
        settings.put("timezone", "UTC");
        settings.put("alwaysNotifyOnReminder", false);
        settings.put("outstandingRepeat", 3);
        TestSupport.write("Users/" + ACCOUNT + "/Settings", settings);
        FirebaseStorage.getInstance().getReference().child("userAvatars/" + ACCOUNT + ".png").putBytes(png(10, 10));
        mMain = start();
        mMain.findViewById(R.id.panTabBottom2).performClick();
        TestSupport.idle();
        mList = mMain.findViewById(R.id.lstSettings);
    }

    @Test
    public void notificationSwitchSavesToPreferencesAndAccount() {
        SwitchCompat chkSwitch = row(2).findViewById(R.id.chkSwitch);
        assertFalse(chkSwitch.isChecked());

        chkSwitch.performClick();
        TestSupport.idle();

        assertEquals("true", PreferenceUtils.getPreference(mApp, "alwaysNotifyOnReminder"));
        assertEquals(true, TestSupport.read(SETTINGS + "alwaysNotifyOnReminder"));
    }

    @Test
    public void outstandingRepeatSwitchStoresLastOptionWhenOnAndFirstWhenOff() {
        // The stored 3 is the last option, so the switch starts on.
        SwitchCompat chkSwitch = row(4).findViewById(R.id.chkSwitch);
        assertTrue(chkSwitch.isChecked());

        chkSwitch.performClick();
        TestSupport.idle();
        assertEquals("0", PreferenceUtils.getPreference(mApp, "OutstandingRepeat"));
        assertEquals(0L, TestSupport.read(SETTINGS + "outstandingRepeat"));

        chkSwitch.performClick();
        TestSupport.idle();
        assertEquals("3", PreferenceUtils.getPreference(mApp, "OutstandingRepeat"));
        assertEquals(3L, TestSupport.read(SETTINGS + "outstandingRepeat"));
    }

    @Test
    public void soundRowPreviewsAndSavesTheChosenSound() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        click(6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        TestSupport.idle();

        assertEquals(1, players.size());
        int softChime = mApp.getResources().getIdentifier("softchime", "raw", mApp.getPackageName());
        assertEquals(DataSource.toDataSource(mApp, Uri.parse("android.resource://" + mApp.getPackageName() + "/" + softChime)),
                players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Soft Chime", TestSupport.read(SETTINGS + "notificationSound"));
        assertEquals("Soft Chime", ((TextView) row(6).findViewById(R.id.lblSummary)).getText().toString());
    }

    @Test
    public void themeRowAppliesItsColoursAndKeepsItForTheNextStart() throws Exception {
        int darkBlue = ContextCompat.getColor(mApp, R.color.color_primary_dark_blue);

        click(8);
        pickListItem(Arrays.asList(mApp.getResources().getStringArray(R.array.themes)).indexOf("Dark/Blue"));

        assertEquals(darkBlue, ((TextView) mMain.findViewById(R.id.lblTabBottom2)).getCurrentTextColor());
        assertEquals(darkBlue, toolbarColor(mMain));
        assertEquals("Dark/Blue", ((TextView) row(8).findViewById(R.id.lblSummary)).getText().toString());
        assertEquals("Dark/Blue", PreferenceUtils.getSelectedTheme(mApp));

        MainActivity next = start();
        assertEquals(darkBlue, toolbarColor(next));
        assertEquals(darkBlue, ((TextView) next.findViewById(R.id.lblTabBottom0)).getCurrentTextColor());
    }

    @Test
    public void themeNamesLookUpTheirColours() {
        UIUtils.applyTheme(mMain, "Dark/Green");
        assertEquals(ContextCompat.getColor(mApp, R.color.color_primary_dark_green), (int) Aesthetic.get().colorPrimary().blockingFirst());
        assertEquals(ContextCompat.getColor(mApp, R.color.color_accent_dark_green), (int) Aesthetic.get().colorAccent().blockingFirst());

        // Green is the app's own base colours.
        UIUtils.applyTheme(mMain, "Green");
        assertEquals(ContextCompat.getColor(mApp, R.color.colorPrimary), (int) Aesthetic.get().colorPrimary().blockingFirst());
        assertEquals(ContextCompat.getColor(mApp, R.color.colorAccent), (int) Aesthetic.get().colorAccent().blockingFirst());
    }

    @Test
    public void timezoneRowSavesTheZoneAndReminderDatesFollowIt() {
        Map<String, Object> reminder = new HashMap<>();
        reminder.put("title", "Call home");
        reminder.put("note", "");
        reminder.put("hasNotified", false);
        reminder.put("localReminder", false);
        reminder.put("urgent", false);
        reminder.put("reminderDate", "01/15/2030 03:00 PM +0000");
        reminder.put("sender", "15550002222");
        reminder.put("receiver", ACCOUNT);
        reminder.put("receiverTimeZone", "UTC");
        reminder.put("urgentTimer", 15);
        reminder.put("status", 1);
        reminder.put("hasReceived", true);
        reminder.put("reminderType", 1);
        reminder.put("sentReminderZone", 1);
        TestSupport.write("Reminders/1/Received/r1", reminder);
        mMain.findViewById(R.id.panTabBottom0).performClick();
        assertEquals("1/15/30 at 3:00 PM from 15550002222", reminderLine());

        mMain.findViewById(R.id.panTabBottom2).performClick();
        click(10);
        pickListItem(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Tokyo"));

        assertEquals("Asia/Tokyo", TestSupport.read(SETTINGS + "timezone"));
        assertEquals("Asia/Tokyo", ((TextView) row(10).findViewById(R.id.lblSummary)).getText().toString());

        mMain.findViewById(R.id.panTabBottom0).performClick();
        assertEquals("1/16/30 at 12:00 AM from 15550002222", reminderLine());
    }

    @Test
    public void profileRowOpensProfileWhoseNewAvatarIsUploadedAndShown() throws Exception {
        assertEquals("Ada Lovelace", ((TextView) row(0).findViewById(R.id.lblHeadName)).getText().toString());
        assertEquals(10, avatarWidth(row(0)));

        click(0);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), intent.getComponent().getClassName());
        Activity profile = Robolectric.buildActivity(ProfileActivity_.class, intent).setup().get();
        assertEquals("Ada Lovelace", ((TextView) profile.findViewById(R.id.lblHeadName)).getText().toString());
        assertEquals(10, avatarWidth(profile.getWindow().getDecorView()));

        // The device holds one picture, which the picker lists.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "holiday.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri image = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = mApp.getContentResolver().openOutputStream(image)) {
            out.write(png(40, 30));
        }

        profile.findViewById(R.id.btnChangeAvatar).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        TestSupport.idle();
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        View cell = grid.getChildAt(0);

        grid.performItemClick(cell, 0, 0);
        shadowOf(profile).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.idle();

        byte[] uploaded = FirebaseStorage.getInstance().getReference().child("userAvatars/" + ACCOUNT + ".png").getBytes(1 << 20).getResult();
        assertEquals(40, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        assertEquals(40, avatarWidth(profile.getWindow().getDecorView()));
        assertEquals(40, avatarWidth(row(0)));
    }

    @Test
    public void avatarThatArrivesAfterTheTabIsGoneIsStillKept() {
        WelbeLiaApplication.getInsance().getCurrentUserInfo().setAvatar(null);
        mList.getAdapter().getView(0, null, mList);
        Fragment settings = mMain.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        mMain.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        TestSupport.idle();

        byte[] avatar = WelbeLiaApplication.getInsance().getCurrentUserInfo().getAvatar();
        assertEquals(10, BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getWidth());
    }

    /** Signs in through the splash screen as the app does and returns the main screen. */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idle();
        return main;
    }

    private View row(int position) {
        TestSupport.idle();
        return mList.getChildAt(position);
    }

    private void click(int position) {
        mList.performItemClick(row(position), position, position);
        TestSupport.idle();
    }

    private String reminderLine() {
        TestSupport.idle();
        ListView reminders = mMain.findViewById(R.id.lstReminders);
        return ((TextView) reminders.getChildAt(0).findViewById(R.id.lblSender)).getText().toString();
    }

    private void pickListItem(int index) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        TestSupport.idle();
    }

    private static int toolbarColor(Activity activity) {
        return ((ColorDrawable) ((Toolbar) activity.findViewById(R.id.toolbar)).getBackground()).getColor();
    }

    private static int avatarWidth(View view) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imgAvatar)).getDrawable()).getBitmap().getWidth();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
