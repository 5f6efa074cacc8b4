/*
 * Tests the main screen: first-start theming, the four bottom tabs, and the received-reminder
 * listeners that follow the friends list. setUp resets shared state, stores the account and zone
 * 1, loads the theme as the splash does, builds MainActivity through a kept controller and idles
 * so database callbacks run. The parallel arrays PANELS, LABELS, FRAGMENTS and TITLES are indexed
 * by tab number 0 to 3. Refreshes counts one event name on the default EventBus, and receive
 * writes a reminder under Reminders/1/Received, the zone setUp stored.
 */
package com.welbelia.mobile.main;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.TestSupport;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.ReminderType;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The main screen: the first themed start and the four bottom tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private static final int[] PANELS = {R.id.panTabBottom0, R.id.panTabBottom1, R.id.panTabBottom2, R.id.panTabBottom3};
    private static final int[] LABELS = {R.id.lblTabBottom0, R.id.lblTabBottom1, R.id.lblTabBottom2, R.id.lblTabBottom3};
    private static final String[] FRAGMENTS = {"RemindersFragment", "FriendsFragment", "SettingsFragment", "AboutFragment"};
    private static final String[] TITLES = {"Reminders", "Friends", "Settings", "About"};

    private static final String ME = "15550001111";
    private static final String FRIENDS = "Users/" + ME + "/Friends/";

    /**
     * Kept so a test can drive the screen through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        PreferenceUtils.saveAccountId(RuntimeEnvironment.getApplication(), ME);
        // Zone 1 must match the Reminders/1 path that receive writes to.
        TestSupport.write("Users/" + ME + "/Settings/zone", 1);
        // The splash reads the stored theme (none yet: Green) before the main screen starts.
        WelbeLiaApplication.getInsance().getThemeSettings();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        TestSupport.idle();
    }

    /** Counts the received-reminder list refreshes that main screens post. */
    public static class Refreshes {
        /**
         * Counts only the received-reminder refresh event, ignoring any other EventBus event.
         */
        int mCount;

        @Subscribe
        public void onEvent(EventBusEvent event) {
            if ("ReceivedReminderListRefreshedNotification".equals(event.getEvent())) {
                mCount++;
            }
        }
    }

    /** A friend's reminder, already marked received, arrives in the own zone. */
    private static void receive(String key) {
        // A Received reminder from 15550002222 to ME, due one hour (3600000 ms) ahead, with sender
        // zone 2, stored as the map toAnyObject returns.
        TimedReminder reminder = new TimedReminder("15550002222", ME, "Title", false, new boolean[9], false,
                DateUtils.formatUtc(new Date(System.currentTimeMillis() + 3600000)), 0, 0, DateUtils.formatUtc(new Date()),
                "", false, true, "UTC", 1, ReminderType.Received);
        reminder.setSentReminderZone(2);
        TestSupport.write("Reminders/1/Received/" + key, reminder.toAnyObject());
    }

    /**
     * Two friends and one reminder give one refresh; after destroy, a new friend and a new
     * reminder give none, and the destroyed screen's friend items never gain the new friend.
     */
    @Test
    public void friendUpdatesReplaceTheReminderListenersAndDestroyDetachesThemAll() {
        TestSupport.write(FRIENDS + "15550002222/status", "FTFriend");
        TestSupport.write(FRIENDS + "15550003333/status", "FTFriend");
        Refreshes refreshes = new Refreshes();
        EventBus.getDefault().register(refreshes);
        receive("r1");
        assertEquals(1, refreshes.mCount);

        mController.pause().stop().destroy();
        TestSupport.write(FRIENDS + "15550004444/status", "FTFriend");
        receive("r2");
        assertEquals(1, refreshes.mCount);
        assertFalse(mMain.getFriendItems().containsKey("15550004444"));
    }

    @Test
    public void firstStartAppliesThemeAndComesBackSetUp() {
        assertFalse(Aesthetic.isFirstTime());
        // The recreated screen is the one the app talks to, with its tabs and listeners.
        assertSame(mMain, WelbeLiaApplication.getInsance().getMainActivity());
        assertEquals("Reminders", mMain.getSupportActionBar().getTitle());
        assertEquals("About", ((TextView) mMain.findViewById(R.id.lblTabBottom3)).getText().toString());
        assertTrue(mMain.isFriendsLoaded() && mMain.isGroupsLoaded() && mMain.isRemindersLoaded());
    }

    @Test
    public void eachTabShowsItsFragmentTitleColourAndMenu() {
        int primary = ContextCompat.getColor(mMain, R.color.colorPrimary);
        int inactive = ContextCompat.getColor(mMain, R.color.inactive_menu_item_text);
        int[][] menus = {{R.id.action_reminders, R.id.action_add_reminder}, {R.id.action_search, R.id.action_add_friend}, {}, {}};
        // Going from tab 3 down to 0 makes every click a switch away from the current tab, since
        // the screen opens on Reminders.
        for (int tab = 3; tab >= 0; tab--) {
            mMain.findViewById(PANELS[tab]).performClick();
            TestSupport.idle();

            assertEquals(TITLES[tab], mMain.getSupportActionBar().getTitle());
            for (int other = 0; other < 4; other++) {
                Fragment fragment = mMain.getSupportFragmentManager().findFragmentByTag(FRAGMENTS[other]);
                // Only the selected tab's fragment is visible; a fragment not yet added counts as
                // not visible.
                assertEquals(FRAGMENTS[other], other == tab, fragment != null && fragment.isVisible());
                assertEquals(TITLES[other], other == tab ? primary : inactive,
                        ((TextView) mMain.findViewById(LABELS[other])).getCurrentTextColor());
            }
            Menu menu = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu();
            // Reminders and Friends each show two menu items; Settings and About show an empty
            // menu.
            assertEquals(TITLES[tab], menus[tab].length, menu.size());
            for (int id : menus[tab]) {
                assertNotNull(menu.findItem(id));
            }
        }
    }
}
