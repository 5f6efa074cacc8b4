/*
 * Drives the Friends tab, friend requests, a friend's profile and the group screens, and checks
 * both the shown rows and what lands in the database. setUp resets shared state, serves the two
 * CONTACTS rows through the Contacts provider under the contacts authority, grants the contacts
 * permission and stores the own account, country code and zone 3. Each test then seeds database
 * paths with TestSupport.write, opens the main screen through openFriendsTab and acts on views,
 * menu items or dialogs. It idles the main looper so posted database callbacks run, and reads
 * paths back with TestSupport.read. rows and positionOf read list adapters; mMain must be set by
 * openFriendsTab before any other helper runs.
 */
package com.welbelia.mobile.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.TestSupport;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.reminders.AddReminderActivity_;
import com.welbelia.mobile.util.PhoneNumberUtils;
import com.welbelia.mobile.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import xyz.sahildave.widget.SearchViewLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Friends tab, adding a friend, a friend's profile and groups, as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * ME is the own account id stored in setUp; ANN is what the first contact's "(555) 000-2222"
     * becomes with country US, as the account id test below shows.
     */
    private static final String ME = "15550001111";
    private static final String ANN = "15550002222";

    /** The phone's contacts: _id, name, number (the picker's and syncContacts' columns). */
    private static final Object[][] CONTACTS = {
            {1L, "Ann Lee", "(555) 000-2222"},
            {2L, "Bob Stone", "555-000-3333"}};

    /**
     * Answers every query from CONTACTS with a seven-column cursor and changes nothing on insert,
     * delete or update; both syncContacts and the picked contact in pickContact are read through
     * it.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row maps as _id, name, number, then sort_key copying the name, contact_id
            // copying _id, photo_id 0 and lookup "k" plus the id; row 2 becomes {2, name,
            // "555-000-3333", name, 2, 0, "k2"}.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1", "sort_key", "contact_id", "photo_id", "lookup"});
            String last = uri.getLastPathSegment();
            for (Object[] row : CONTACTS) {
                // A picked Uri such as .../phones/1 ends in "1", so only row 1 is added; a base
                // Uri ends in "phones", not all digits, so every row is added.
                if (!last.matches("\\d+") || row[0].toString().equals(last)) {
                    cursor.addRow(new Object[]{row[0], row[1], row[2], row[1], row[0], 0L, "k" + row[0]});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The main screen as the application holds it, set by openFriendsTab; search, friendsFragment
     * and the started-intent checks all go through it.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so each test starts from empty database stores and a new default
        // EventBus before anything is written.
        TestSupport.reset();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        PreferenceUtils.saveAccountId(RuntimeEnvironment.getApplication(), ME);
        // Country code stored under the key KCountryCode; with "US", local numbers like "(555)
        // 000-2222" turn into 15550002222 as getAccountId shows below.
        PreferenceUtils.savePreference(RuntimeEnvironment.getApplication(), "KCountryCode", "US");
        // Zone 3 is the own zone: the unregistered-number test expects its SMS invitation under
        // Invitations/3.
        TestSupport.write("Users/" + ME + "/Settings/zone", 3);
    }

    /**
     * Builds a Friends entry with its status (FTFriend, FTReceived or FTSent here) and
     * displayName; where displayName is null, the first test shows the row taking its name from
     * the phone's contacts.
     */
    private static Map<String, Object> friend(String status, String displayName) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("status", status);
        entry.put("displayName", displayName);
        return entry;
    }

    /** Starts the main screen as the splash does (theme, contacts) and opens the Friends tab. */
    private ListView openFriendsTab() throws Exception {
        // The theme and contact sync repeat what the splash does, so rows can show contact names.
        WelbeLiaApplication app = WelbeLiaApplication.getInsance();
        app.getThemeSettings();
        app.syncContacts();
        Robolectric.buildActivity(MainActivity.class).setup();
        // mMain is taken from the application rather than from the controller, so it is the screen
        // instance the app itself talks to.
        mMain = app.getMainActivity();
        // Idling here lets the posted friends and groups callbacks run before the tab is tapped.
        TestSupport.idle();
        mMain.findViewById(R.id.panTabBottom1).performClick();
        TestSupport.idle();
        // Throws NullPointerException if no FriendsFragment was added by the tab click.
        return (ListView) friendsFragment().getView().findViewById(R.id.lstFriends);
    }

    /**
     * Returns the first attached FriendsFragment in the support fragment manager, or null when
     * none is attached.
     */
    private Fragment friendsFragment() {
        for (Fragment fragment : mMain.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FriendsFragment) {
                return fragment;
            }
        }
        return null;
    }

    /** Each row's name and, where shown, its status. */
    private static List<String> rows(ListView list) {
        // Each row is built afresh with getView(i, null, list), so the text follows the adapter's
        // current data even though the list is never laid out; a row with a visible status panel
        // reads "name / status", and toString joins rows as "[Me, ...]".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.lblName)).getText().toString();
            if (row.findViewById(R.id.panStatus).getVisibility() == View.VISIBLE) {
                text += " / " + ((TextView) row.findViewById(R.id.lblStatus)).getText();
            }
            rows.add(text);
        }
        return rows;
    }

    private void search(String text) {
        // The query is set with submit false; the list filters on the text alone, as the search
        // test's assertions show.
        Toolbar toolbar = (Toolbar) mMain.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    /**
     * One accepted, one received and one sent friend are seeded; only the received request counts
     * toward badge "1", and the Me row always leads the list.
     */
    @Test
    public void friendsTabListsFriendsWithStatusAndSwitchesToGroups() throws Exception {
        TestSupport.write("Users/" + ME + "/Friends/" + ANN, friend("FTFriend", null));
        TestSupport.write("Users/" + ME + "/Friends/15550004444", friend("FTReceived", "Carl Ray"));
        TestSupport.write("Users/" + ME + "/Friends/15550005555", friend("FTSent", "Dora Moss"));
        seedGroup(ME, ANN);

        ListView list = openFriendsTab();

        assertEquals("[Me, Ann Lee, Carl Ray / Wants to be your friend: tap to accept, Dora Moss / Request sent]", rows(list).toString());
        TextView badge = (TextView) mMain.findViewById(R.id.lblBadge1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        TabLayout tabs = (TabLayout) friendsFragment().getView().findViewById(R.id.tabLayout);
        // The same ListView switches to groups, so list is reused; the seeded group of two members
        // reads "Family / 2 members".
        tabs.getTabAt(1).select();
        assertEquals("[Family / 2 members]", rows(list).toString());
        // The same add item starts group creation on the Groups side and the contact picker
        // (ACTION_PICK) on the Friends side.
        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        assertEquals(AddGroupActivity_.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        tabs.getTabAt(0).select();
        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        assertEquals(Intent.ACTION_PICK, shadowOf(mMain).getNextStartedActivity().getAction());
    }

    /**
     * Matching is at word starts: "le" matches the start of "Lee", "M" matches Me and Moss, "ee"
     * sits inside "Lee" so nothing matches, and an empty query restores all 3 rows.
     */
    @Test
    public void searchMatchesTheStartOfAnyWordOfTheName() throws Exception {
        TestSupport.write("Users/" + ME + "/Friends/" + ANN, friend("FTFriend", null));
        TestSupport.write("Users/" + ME + "/Friends/15550005555", friend("FTFriend", "Dora Moss"));
        ListView list = openFriendsTab();

        search("le");
        assertEquals("[Ann Lee]", rows(list).toString());
        search("M");
        assertEquals("[Me, Dora Moss]", rows(list).toString());
        search("ee");
        assertEquals("[]", rows(list).toString());
        search("");
        assertEquals(3, rows(list).size());
    }

    @Test
    public void acceptingAReceivedRequestMakesBothSidesFriends() throws Exception {
        // The request carries the invitationKey and invitationZone that the accept step uses for
        // the other side's entry.
        Map<String, Object> request = friend("FTReceived", "Carl Ray");
        request.put("invitationKey", "inv1");
        request.put("invitationZone", 4);
        TestSupport.write("Users/" + ME + "/Friends/15550004444", request);
        ListView list = openFriendsTab();

        // Position 1 because position 0 is always the own Me row.
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept the friend request from Carl Ray?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // Accepting writes FTFriend on both sides with one shared friendDate and copies
        // invitationKey to the sender's entry.
        Map<?, ?> mine = (Map<?, ?>) TestSupport.read("Users/" + ME + "/Friends/15550004444");
        Map<?, ?> theirs = (Map<?, ?>) TestSupport.read("Users/15550004444/Friends/" + ME);
        assertEquals("FTFriend", mine.get("status"));
        assertEquals("FTFriend", theirs.get("status"));
        assertNotNull(mine.get("friendDate"));
        assertEquals(mine.get("friendDate"), theirs.get("friendDate"));
        assertEquals("inv1", theirs.get("invitationKey"));
        assertEquals("[Me, Carl Ray]", rows(list).toString());
        // With no received requests left, the badge is hidden rather than showing 0.
        assertEquals(View.GONE, mMain.findViewById(R.id.lblBadge1).getVisibility());
    }

    /** The user picks the phone's contact with this id in the contact picker. */
    private void pickContact(long id) {
        // The add item on the Friends side starts the picker; the result carries a Phone Uri
        // ending in the id, which the Contacts provider resolves to that one row.
        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        Intent picker = shadowOf(mMain).getNextStartedActivity();
        shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id))));
        TestSupport.idle();
    }

    /**
     * US "(555) 000-2222" gains code 1; "+44 20 7946 0018" keeps its own code 44 despite the US
     * region; GB "020 7946 0018" drops the leading 0 and gains 44.
     */
    @Test
    public void accountIdIsTheCountryCodeAndTheNationalNumber() {
        assertEquals("15550002222", PhoneNumberUtils.getAccountId("(555) 000-2222", "US"));
        assertEquals("442079460018", PhoneNumberUtils.getAccountId("+44 20 7946 0018", "US"));
        assertEquals("442079460018", PhoneNumberUtils.getAccountId("020 7946 0018", "GB"));
    }

    @Test
    public void addingARegisteredNumberSendsARequestFiledUnderTheirZone() throws Exception {
        // Writing BasicInfo/phoneNumber and zone 7 for ANN sets up a registered user whose
        // requests are filed in zone 7.
        TestSupport.write("Users/" + ANN + "/BasicInfo/phoneNumber", "5550002222");
        TestSupport.write("Users/" + ANN + "/Settings/zone", 7);
        ListView list = openFriendsTab();

        pickContact(1);

        // The invitation goes to the receiver's zone 7, not the own zone 3; its single push key is
        // the invitationKey both Friends entries must hold.
        Map<?, ?> invitations = (Map<?, ?>) TestSupport.read("Invitations/7");
        assertEquals(1, invitations.size());
        Object key = invitations.keySet().iterator().next();
        Map<?, ?> invitation = (Map<?, ?>) invitations.get(key);
        assertEquals(ME, invitation.get("sender"));
        assertEquals(ANN, invitation.get("receiver"));
        Map<?, ?> mine = (Map<?, ?>) TestSupport.read("Users/" + ME + "/Friends/" + ANN);
        Map<?, ?> theirs = (Map<?, ?>) TestSupport.read("Users/" + ANN + "/Friends/" + ME);
        assertEquals("FTSent", mine.get("status"));
        assertEquals(key, mine.get("invitationKey"));
        // The database hands whole numbers back as Long, hence 7L rather than 7.
        assertEquals(7L, mine.get("invitationZone"));
        assertEquals("FTReceived", theirs.get("status"));
        assertEquals(key, theirs.get("invitationKey"));
        assertEquals("Sent request to: Ann Lee", ShadowToast.getTextOfLatestToast());
        assertEquals("[Me, Ann Lee / Request sent]", rows(list).toString());
    }

    @Test
    public void addingAnUnregisteredNumberFilesAnSmsInvitationUnderTheOwnZone() throws Exception {
        // The second contact has no BasicInfo in the database; picking them leads to an invitation
        // dialog instead of a request.
        openFriendsTab();

        pickContact(2);
        // The confirmation is a support-library AlertDialog, hence the cast from
        // ShadowDialog.getLatestDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // The invitation lands in the own zone 3 with receiver 15550003333, the US account id of
        // "555-000-3333", and invitationType 1.
        Map<?, ?> invitations = (Map<?, ?>) TestSupport.read("Invitations/3");
        Map<?, ?> invitation = (Map<?, ?>) invitations.values().iterator().next();
        assertEquals("15550003333", invitation.get("receiver"));
        assertEquals(1L, invitation.get("invitationType"));
        assertEquals("Sent invitation to Bob Stone", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ann's entry stores a friendDate, and the profile shows only its month and year in
     * lblFriendSince.
     */
    @Test
    public void friendProfileShowsTheFriendSetsTrustAndDeletesBothSides() throws Exception {
        Map<String, Object> ann = friend("FTFriend", null);
        ann.put("friendDate", "03/15/2024 10:00 AM +0000");
        TestSupport.write("Users/" + ME + "/Friends/" + ANN, ann);
        TestSupport.write("Users/" + ANN + "/Friends/" + ME, friend("FTFriend", null));
        ListView list = openFriendsTab();

        list.performItemClick(null, 1, 1);
        FriendActivity profile = Robolectric.buildActivity(FriendActivity_.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        assertEquals("Ann Lee", profile.getSupportActionBar().getTitle());
        assertEquals(ANN, ((TextView) profile.findViewById(R.id.lblPhone)).getText().toString());
        assertEquals("03/2024", ((TextView) profile.findViewById(R.id.lblFriendSince)).getText().toString());

        // Checking trusted writes true under the own entry for ANN only.
        profile.findViewById(R.id.chkTrusted).performClick();
        TestSupport.idle();
        assertEquals(true, TestSupport.read("Users/" + ME + "/Friends/" + ANN + "/trusted"));

        // The reminder screen receives the friend as an EPContact extra whose key is ANN's account
        // id.
        profile.findViewById(R.id.btnSendReminder).performClick();
        Intent reminder = shadowOf(profile).getNextStartedActivity();
        assertEquals(AddReminderActivity_.class.getName(), reminder.getComponent().getClassName());
        assertEquals(ANN, ((EPContact) reminder.getSerializableExtra(EPContact.class.getName())).getKey());

        // Deleting after the confirm removes both Friends entries, and the still-open Friends list
        // drops to the Me row.
        profile.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(TestSupport.read("Users/" + ME + "/Friends/" + ANN));
        assertNull(TestSupport.read("Users/" + ANN + "/Friends/" + ME));
        assertEquals("[Me]", rows(list).toString());
    }

    /** The list position of the row showing this account id (group screens show it as status). */
    private static int positionOf(ListView list, String key) {
        // Group screens show the account id in lblStatus, so rows are matched on that label; -1
        // means no row shows the key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (key.equals(((TextView) row.findViewById(R.id.lblStatus)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A first create without a name only shows the toast and leaves the screen open; after naming
     * and checking two rows, the group is written and the screen finishes.
     */
    @Test
    public void creatingAGroupNeedsANameAndSavesTheCheckedMembers() throws Exception {
        TestSupport.write("Users/" + ME + "/Friends/" + ANN, friend("FTFriend", null));
        TestSupport.write("Users/" + ME + "/Friends/15550005555", friend("FTFriend", "Dora Moss"));
        ListView friends = openFriendsTab();
        ((TabLayout) friendsFragment().getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        mMain.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        AddGroupActivity add = Robolectric.buildActivity(AddGroupActivity_.class, shadowOf(mMain).getNextStartedActivity()).setup().get();

        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        assertEquals("Please enter the group name.", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.txtTitle)).setText("Family");
        ListView list = (ListView) add.findViewById(R.id.lstFriends);
        // Each click toggles a row's check; the Dora Moss row stays unchecked, so only ME and ANN
        // are saved.
        list.performItemClick(null, positionOf(list, ME), positionOf(list, ME));
        list.performItemClick(null, positionOf(list, ANN), positionOf(list, ANN));
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        TestSupport.idle();

        assertTrue(add.isFinishing());
        Map<?, ?> groups = (Map<?, ?>) TestSupport.read("Users/" + ME + "/Groups");
        Map<?, ?> group = (Map<?, ?>) groups.values().iterator().next();
        assertEquals("Family", group.get("name"));
        // Members are compared as sets because their stored order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(ME, ANN)), new HashSet<>((List<?>) group.get("members")));
        assertEquals("[Family / 2 members]", rows(friends).toString());
    }

    /**
     * Always stores the group under key g1, named Family, inside the own Groups; member order is
     * kept as given.
     */
    private static void seedGroup(String... members) {
        Map<String, Object> group = new HashMap<>();
        group.put("name", "Family");
        group.put("members", Arrays.asList(members));
        TestSupport.write("Users/" + ME + "/Groups/g1", group);
    }

    /** Opens the group "Family" from the Friends tab's Groups side. */
    private GroupActivity openGroup(String... members) throws Exception {
        seedGroup(members);
        ListView list = openFriendsTab();
        ((TabLayout) friendsFragment().getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        list.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(GroupActivity_.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
    }

    /** Swipes the row open and taps its menu button. */
    private static void swipeAndTap(SwipeMenuListView list, int position, int index) {
        // A list that was never laid out has no child rows, so it is measured and laid out at 480
        // by 800 before opening the menu and reading getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.smoothOpenMenu(position);
        // Child 1 of the row is its menu layout; index picks a button there, 0 sending a reminder
        // and 1 removing the member in the group test.
        ViewGroup row = (ViewGroup) list.getChildAt(position);
        ((ViewGroup) row.getChildAt(1)).getChildAt(index).performClick();
    }

    /**
     * Depth-first search returning the first EditText under the view, or null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Members ME, ANN and a non-friend are seeded; only the two friends are listed.
     */
    @Test
    public void groupScreenListsMembersRenamesRemovesAndSendsReminders() throws Exception {
        TestSupport.write("Users/" + ME + "/Friends/" + ANN, friend("FTFriend", null));
        // A member who is no longer a friend is not listed, but stays in the group.
        GroupActivity screen = openGroup(ME, ANN, "15550009999");
        SwipeMenuListView list = (SwipeMenuListView) screen.findViewById(R.id.lstFriends);
        assertEquals("[Me, Ann Lee]", rows(list).toString());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename_group));
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's field is found by walking its window, since the test has no id for
        // it.
        findEditText(rename.getWindow().getDecorView()).setText("Kin");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Kin", TestSupport.read("Users/" + ME + "/Groups/g1/name"));
        assertEquals("Kin", screen.getSupportActionBar().getTitle());

        swipeAndTap(list, 0, 0);
        Intent reminder = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddReminderActivity_.class.getName(), reminder.getComponent().getClassName());
        assertEquals(ME, ((EPContact) reminder.getSerializableExtra(EPContact.class.getName())).getKey());

        // Removing ANN keeps the unlisted non-friend, so members become ME and 15550009999 in
        // their old order.
        swipeAndTap(list, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList(ME, "15550009999"), TestSupport.read("Users/" + ME + "/Groups/g1/members"));
        assertEquals("[Me]", rows(list).toString());
    }

    /**
     * A profile opened from a group shows the delete panel as "Leave Group" instead of a friend
     * delete.
     */
    @Test
    public void groupMemberProfileLeavesAndRejoinsTheGroup() throws Exception {
        TestSupport.write("Users/" + ME + "/Friends/" + ANN, friend("FTFriend", null));
        GroupActivity screen = openGroup(ME, ANN);
        ListView list = (ListView) screen.findViewById(R.id.lstFriends);
        assertEquals("[Me, Ann Lee]", rows(list).toString());

        list.performItemClick(null, 1, 1);
        FriendActivity profile = Robolectric.buildActivity(FriendActivity_.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView button = (TextView) profile.findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.panDelete).getVisibility());
        assertEquals("Leave Group", button.getText().toString());

        // The first tap asks for confirmation and removes ANN from g1; the second tap shows no
        // dialog and adds ANN back at the end.
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList(ME), TestSupport.read("Users/" + ME + "/Groups/g1/members"));

        button.performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList(ME, ANN), TestSupport.read("Users/" + ME + "/Groups/g1/members"));
        // The label stays "Leave Group" after the rejoin.
        assertEquals("Leave Group", button.getText().toString());
    }

    @Test
    public void addingGroupMembersThroughTheSearchChooser() throws Exception {
        TestSupport.write("Users/" + ME + "/Friends/" + ANN, friend("FTFriend", null));
        TestSupport.write("Users/" + ME + "/Friends/15550005555", friend("FTFriend", "Dora Moss"));
        GroupActivity screen = openGroup(ME);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_friend));
        AddGroupFriendActivity add = Robolectric.buildActivity(AddGroupFriendActivity_.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Members already in the group start checked in the main list, as ME is here.
        ListView list = add.mLstFriends;
        assertTrue(list.isItemChecked(positionOf(list, ME)));

        SearchViewLayout search = (SearchViewLayout) add.findViewById(R.id.search_view_container);
        search.expand();
        search.findViewById(R.id.search_expanded_magnifying_glass).performClick();
        search.expand();
        findEditText(search).setText("le");
        // The chooser is the first fragment of this screen; typing "le" lists ANN with the account
        // id as status.
        Fragment chooserFragment = add.getSupportFragmentManager().getFragments().get(0);
        ListView chooser = (ListView) chooserFragment.getView().findViewById(R.id.lstFriends);
        assertEquals("[Ann Lee / " + ANN + "]", rows(chooser).toString());
        chooser.performItemClick(null, 0, 0);
        search.findViewById(R.id.search_expanded_magnifying_glass).performClick();

        // Picking in the chooser and closing the search checks ANN in the main list, leaves Dora
        // unchecked and clears the chooser's checks.
        assertTrue(list.isItemChecked(positionOf(list, ANN)));
        assertFalse(list.isItemChecked(positionOf(list, "15550005555")));
        assertEquals(0, chooser.getCheckedItemCount());

        // Done writes the checked set ME and ANN to g1, and the open group screen shows both.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        TestSupport.idle();
        assertEquals(new HashSet<>(Arrays.asList(ME, ANN)), new HashSet<>((List<?>) TestSupport.read("Users/" + ME + "/Groups/g1/members")));
        assertEquals("[Me, Ann Lee]", rows((ListView) screen.findViewById(R.id.lstFriends)).toString());
    }
}
