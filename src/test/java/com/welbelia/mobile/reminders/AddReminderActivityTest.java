/*
 * Tests the reminder composer for the signed-in account ME, with data seeded through TestSupport:
 * two friends, a group holding both, and zones 1, 2 and 3 for the three accounts. setUp repeats
 * the start-up steps so the main screen's lists are loaded. Each test then opens the composer from
 * the main menu, a group, a profile or an existing reminder. Receivers are added through the To
 * field's adapter, the title and date are set directly, and toolbar actions are tapped. Results
 * are read from Reminders/<zone>/Sent, under the sender's zone, and Reminders/<zone>/Received,
 * under each receiver's zone, which links back to its Sent copy through sentReminderKey.
 */
package com.welbelia.mobile.reminders;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.TestSupport;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.friends.FriendActivity_;
import com.welbelia.mobile.friends.GroupActivity_;
import com.welbelia.mobile.friends.SelectReceiverActivity;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.ProfileType;
import com.welbelia.mobile.model.Receiver;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.view.ReceiversCompletionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new-reminder screen with a stored account whose main screen holds two friends and a group.
 */
@RunWith(RobolectricTestRunner.class)
public class AddReminderActivityTest {
    /**
     * Account keys; setUp stores zone 1 for ME, 2 for BOB and 3 for CAROL.
     */
    private static final String ME = "15550001111";
    private static final String BOB = "15550002222";
    private static final String CAROL = "15550003333";

    /**
     * The main screen as registered with the application. It is used to open the composer and to
     * read the sent and received lists.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        PreferenceUtils.saveAccountId(RuntimeEnvironment.getApplication(), ME);
        TestSupport.write("Users/" + ME + "/Settings/zone", 1);
        TestSupport.write("Users/" + ME + "/Friends/" + BOB, map("displayName", "Bob Stone", "status", "FTFriend",
                "friendDate", DateUtils.formatUtc(new Date())));
        TestSupport.write("Users/" + ME + "/Friends/" + CAROL, map("displayName", "Carol Reed", "status", "FTFriend"));
        // Members are listed by account key, Bob first and then Carol, and the row order in the
        // group screen follows them.
        TestSupport.write("Users/" + ME + "/Groups/g1", map("name", "Team", "members", Arrays.asList(BOB, CAROL)));
        TestSupport.write("Users/" + BOB + "/Settings/zone", 2);
        TestSupport.write("Users/" + CAROL + "/Settings/zone", 3);
        // As the splash does before the main screen: theme, then the signed-in user's settings
        WelbeLiaApplication app = WelbeLiaApplication.getInsance();
        app.getThemeSettings();
        // Building the main screen registers it with the application, which returns it. login then
        // loads the user's data into it, and each idle lets posted work finish.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        mMain = app.getMainActivity();
        app.login(mMain);
        TestSupport.idle();
    }

    @Test
    public void opensAddressedToTheFriendFromAGroupOrAProfile() {
        // The first group is Team, the only group seeded here.
        Intent group = new Intent().putExtra(Group.class.getName(), mMain.getMainGroups().get(0));
        Activity team = Robolectric.buildActivity(GroupActivity_.class, group).setup().get();
        SwipeMenuListView members = team.findViewById(R.id.lstFriends);
        // Opens the menu on row 1, Carol's row. Inside that row, child 1 is the menu layout and
        // its child 0 is the first button.
        members.smoothOpenMenu(1);
        // The open row's first menu button sends a reminder to that member
        ((ViewGroup) ((ViewGroup) members.getChildAt(1)).getChildAt(1)).getChildAt(0).performClick();
        AddReminderActivity add = open(shadowOf(team).getNextStartedActivity());
        assertEquals("[Carol Reed]", ((ReceiversCompletionView) add.findViewById(R.id.txtTo)).getObjects().toString());

        // The friend item is looked up by Bob's account key.
        Intent profile = new Intent().putExtra(EPContact.class.getName(), mMain.getFriendItems().get(BOB))
                .putExtra(ProfileType.class.getName(), ProfileType.Friend);
        Activity friend = Robolectric.buildActivity(FriendActivity_.class, profile).setup().get();
        friend.findViewById(R.id.btnSendReminder).performClick();
        add = open(shadowOf(friend).getNextStartedActivity());
        assertEquals("[Bob Stone]", ((ReceiversCompletionView) add.findViewById(R.id.txtTo)).getObjects().toString());
    }

    @Test
    public void typedAndPickedReceiversAreAddedOnceAndRemovable() throws Exception {
        AddReminderActivity add = openNew();
        ReceiversCompletionView to = add.findViewById(R.id.txtTo);

        // Typing offers friends, the own account as "Me", and groups
        assertEquals("[Me]", offered(to, "m").toString());
        // Deletes the single "m" just typed, so the next query is "te" alone.
        to.getText().delete(to.length() - 1, to.length());
        assertEquals("[Team]", offered(to, "te").toString());
        // Selecting row 0 and completing turns Team into a token.
        to.setListSelection(0);
        to.performCompletion();
        TestSupport.idle();

        // The pick button opens the chooser; its search narrows the friends, a tap returns one
        add.findViewById(R.id.ibtnPickContact).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        Activity select = Robolectric.buildActivity(SelectReceiverActivity.class, pick).setup().get();
        ListView friends = select.findViewById(R.id.lstFriends);
        // Three rows before searching; the query "ca" narrows them to one, the row later returned
        // as Carol Reed.
        assertEquals(3, friends.getCount());
        SearchView search = (SearchView) ((Toolbar) select.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("ca", false);
        TestSupport.idle();
        assertEquals(1, friends.getCount());
        // A null view is passed because only the position matters to the item click.
        friends.performItemClick(null, 0, 0);
        assertTrue(select.isFinishing());
        Intent result = shadowOf(select).getResultIntent();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals("[Team, Carol Reed]", to.getObjects().toString());

        // The same receiver again is refused
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, result);
        TestSupport.idle();
        assertEquals(2, to.getObjects().size());

        // Removing the tokens leaves no receiver to send to
        for (Receiver receiver : new ArrayList<>(to.getObjects())) {
            to.removeObject(receiver);
        }
        TestSupport.idle();
        // The title and a date one hour ahead are valid, so the missing receiver is the only
        // failure.
        fill(add, "Call mum", DateUtils.format(new Date(System.currentTimeMillis() + 3600000)));
        send(add);
        assertEquals("Please select a contact or group.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dateRepeatAndNotificationPickersSetTheForm() {
        AddReminderActivity add = openNew();
        long now = System.currentTimeMillis();
        // Focusing the date field opens the picker. Finishing it without changes must give a time
        // 10 to 15 minutes ahead, with 1 s of slack for the time the test takes.
        add.findViewById(R.id.txtDateTime).requestFocus();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish).performClick();
        long ahead = DateUtils.parseDate(text(add, R.id.txtDateTime)).getTime() - now;
        assertTrue("picked " + ahead, ahead > 10 * 60000 && ahead <= 15 * 60000 + 1000);

        // Monday to Friday, then also Saturday and Sunday
        choose(add, R.id.lblRepeatSummary, 1, 2, 3, 4, 5);
        // The summary comes from the checked days: the five weekdays give "Weekdays", and all
        // seven give "Daily".
        assertEquals("Weekdays", text(add, R.id.lblRepeatSummary));
        choose(add, R.id.lblRepeatSummary, 0, 6);
        assertEquals("Daily", text(add, R.id.lblRepeatSummary));

        // "At time of event" is checked at first: off, then 15 minutes and 1 hour on
        choose(add, R.id.lblNotification, 0, 2, 4);
        // Row 0 turns the preset off, while rows 2 and 4 add 15 minutes and 1 hour. The summary
        // lists the longer lead first.
        assertEquals("1 hour before, 15 minutes before", text(add, R.id.lblNotification));
    }

    @Test
    public void sendChecksReceiversTitleDateAndLeadTimeInThatOrder() {
        // Each send fixes one more field, so each toast shows the next check in order.
        AddReminderActivity add = openNew();
        send(add);
        assertEquals("Please select a contact or group.", ShadowToast.getTextOfLatestToast());
        addReceiver(add, "Me");
        send(add);
        assertEquals("Please add a reminder's title.", ShadowToast.getTextOfLatestToast());
        fill(add, "Call mum", "");
        send(add);
        assertEquals("Please specify the reminder's date and time.", ShadowToast.getTextOfLatestToast());
        // Three minutes ahead is below the five-minute minimum.
        fill(add, "Call mum", DateUtils.format(new Date(System.currentTimeMillis() + 3 * 60000)));
        send(add);
        assertEquals("Select a reminder date and time that is more than 5 minutes in the future.", ShadowToast.getTextOfLatestToast());
        // After every refusal the composer stays open and nothing is written under Reminders.
        assertTrue(!add.isFinishing() && TestSupport.read("Reminders") == null);
    }

    @Test
    public void sendToSelfAndFriendWritesLinkedSentAndReceivedCopies() {
        // Bob marks ME as trusted; this shows up in his Received copy's receivers map.
        TestSupport.write("Users/" + BOB + "/Friends/" + ME + "/trusted", true);
        // Bob's settings are copied into his Received copy: Tokyo time for the date, urgentTimer 7
        // and localReminder true.
        TestSupport.write("Users/" + BOB + "/Settings", map("zone", 2, "timezone", "Asia/Tokyo",
                "alwaysNotifyOnReminder", true, "urgentTimer", 7, "localReminder", true));
        AddReminderActivity add = openNew();
        addReceiver(add, "Me");
        addReceiver(add, "Bob Stone");
        Date date = new Date(System.currentTimeMillis() + 3600000);
        fill(add, "Call mum", DateUtils.format(date));
        send(add);
        assertTrue(add.isFinishing());

        // One Sent copy per receiver, both under ME's zone 1.
        Map<String, Map<String, Object>> sent = children("Reminders/1/Sent");
        assertEquals(2, sent.size());
        Map<String, Object> mine = only("Reminders/1/Received");
        // The Received copy's sentReminderKey selects its own Sent copy among the two.
        Map<String, Object> mySent = sent.get(mine.get("sentReminderKey"));
        assertEquals(ME, mySent.get("receiver"));
        assertEquals(1L, mine.get("sentReminderZone"));
        assertEquals(1L, mine.get("status"));
        assertEquals(1L, mySent.get("status"));

        Map<String, Object> bobs = only("Reminders/2/Received");
        Map<String, Object> bobsSent = sent.get(bobs.get("sentReminderKey"));
        assertEquals(BOB, bobsSent.get("receiver"));
        // The Sent copy holds zone 1 and Bob's Received copy zone 2, his own. sentReminderZone 1
        // points back to where the Sent copy lives.
        assertEquals(1L, bobsSent.get("zone"));
        assertEquals(1L, bobs.get("sentReminderZone"));
        assertEquals(2L, bobs.get("zone"));
        assertEquals("Call mum", bobs.get("title"));
        // The stored date is formatted in Bob's timezone, not the sender's.
        assertEquals(DateUtils.formatFullDate(date, "Asia/Tokyo"), bobs.get("reminderDate"));
        assertEquals("Asia/Tokyo", bobs.get("receiverTimeZone"));
        assertEquals(true, bobs.get("requiresNotification"));
        assertEquals(7L, bobs.get("urgentTimer"));
        assertEquals(true, bobs.get("localReminder"));
        // The trusted flag is written as a boolean but is expected back in the receivers map as
        // the string "true".
        assertEquals(map("trusted", "true"), ((Map<?, ?>) bobs.get("receivers")).get(BOB));
    }

    @Test
    public void groupIsExpandedIntoItsMembersEachOnce() {
        AddReminderActivity add = openNew();
        // Team expands to Bob and Carol, and Bob is also added directly, yet only two Sent copies
        // result.
        addReceiver(add, "Team");
        addReceiver(add, "Bob Stone");
        fill(add, "Standup", DateUtils.format(new Date(System.currentTimeMillis() + 3600000)));
        send(add);
        assertEquals(2, children("Reminders/1/Sent").size());
        assertEquals(BOB, only("Reminders/2/Received").get("receiver"));
        assertEquals(CAROL, only("Reminders/3/Received").get("receiver"));
    }

    @Test
    public void updateRewritesTheReminderAndItsCounterpart() {
        AddReminderActivity add = openNew();
        addReceiver(add, "Me");
        fill(add, "Call mum", DateUtils.format(new Date(System.currentTimeMillis() + 3600000)));
        send(add);
        String later = DateUtils.format(new Date(System.currentTimeMillis() + 7200000));

        // The Sent copy opens filled in, with Update; updating it rewrites the Received copy
        TimedReminder sent = mMain.getSentItems().get(0);
        AddReminderActivity edit = openExisting(sent);
        assertEquals("Call mum", text(edit, R.id.txtTitle));
        // Opened from the Sent side, the label reads "From Me".
        assertEquals("From Me", text(edit, R.id.lblReceiver));
        fill(edit, "Call dad", later);
        tap(edit, R.id.action_update);
        assertTrue(edit.isFinishing());
        assertEquals("Call dad", only("Reminders/1/Sent").get("title"));
        assertEquals("Call dad", only("Reminders/1/Received").get("title"));

        // The Received copy's Update rewrites the Sent copy, keeping its pending update notice
        TestSupport.write("Reminders/1/Sent/" + sent.getKey() + "/reminderUpdateNotificationStatus", 3);
        AddReminderActivity editReceived = openExisting(mMain.getReceivedItems().get(0));
        fill(editReceived, "Call both", later);
        tap(editReceived, R.id.action_update);
        assertEquals("Call both", only("Reminders/1/Received").get("title"));
        assertEquals("Call both", only("Reminders/1/Sent").get("title"));
        assertEquals(3L, only("Reminders/1/Sent").get("reminderUpdateNotificationStatus"));
    }

    @Test
    public void sendThatReachesNoOneHidesTheBusyDialogAndSaysSo() {
        // A group with no members
        TestSupport.write("Users/" + ME + "/Groups/g2/name", "Nobody");
        AddReminderActivity add = openNew();
        addReceiver(add, "Nobody");
        fill(add, "Standup", DateUtils.format(new Date(System.currentTimeMillis() + 3600000)));
        send(add);
        assertEquals("No one to send the reminder to.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A friend whose zone is not stored
        TestSupport.write("Users/" + CAROL + "/Settings/zone", null);
        add = openNew();
        addReceiver(add, "Carol Reed");
        fill(add, "Standup", DateUtils.format(new Date(System.currentTimeMillis() + 3600000)));
        send(add);
        assertEquals("The reminder could not be sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
        // Neither attempt wrote anything under Reminders.
        assertNull(TestSupport.read("Reminders"));
    }

    private AddReminderActivity openNew() {
        // The main screen's add-reminder menu item starts the composer.
        shadowOf(mMain).clickMenuItem(R.id.action_add_reminder);
        return open(shadowOf(mMain).getNextStartedActivity());
    }

    private AddReminderActivity openExisting(TimedReminder reminder) {
        // NewReminderType.Default together with the reminder opens the composer in edit mode,
        // filled from it.
        Intent intent = new Intent(mMain, AddReminderActivity_.class);
        intent.putExtra(NewReminderType.class.getName(), NewReminderType.Default);
        intent.putExtra(TimedReminder.class.getName(), reminder);
        return open(intent);
    }

    private static AddReminderActivity open(Intent intent) {
        AddReminderActivity activity = Robolectric.buildActivity(AddReminderActivity_.class, intent).setup().get();
        // Idles so the composer's loading finishes before it is used.
        TestSupport.idle();
        return activity;
    }

    /**
     * Types the text into the To field and returns the names the field offers.
     */
    private static List<String> offered(ReceiversCompletionView to, String text) throws InterruptedException {
        // The adapter filters on its own thread and then tells its observers
        final boolean[] filtered = new boolean[1];
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                filtered[0] = true;
            }
        };
        to.getAdapter().registerDataSetObserver(observer);
        to.append(text);
        for (int i = 0; i < 100 && !filtered[0]; i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        // Unregistered so later changes to the adapter do not reach this observer.
        to.getAdapter().unregisterDataSetObserver(observer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < to.getAdapter().getCount(); i++) {
            names.add(to.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /**
     * Adds the offered receiver with that name as a token.
     */
    private static void addReceiver(AddReminderActivity add, String name) {
        ReceiversCompletionView to = add.findViewById(R.id.txtTo);
        // Adds every adapter item whose display text equals name. With duplicate names, each match
        // becomes a token.
        for (int i = 0; i < to.getAdapter().getCount(); i++) {
            if (to.getAdapter().getItem(i).toString().equals(name)) {
                to.addObject((Receiver) to.getAdapter().getItem(i));
            }
        }
        TestSupport.idle();
    }

    /**
     * Opens the repeat or notification dialog from its label, toggles the rows and presses OK.
     */
    private static void choose(AddReminderActivity add, int label, int... rows) {
        add.findViewById(label).performClick();
        TestSupport.idle();
        // Rows are toggled through their visible child views, so every requested row index must be
        // laid out. The positive button then applies the choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int row : rows) {
            list.performItemClick(list.getChildAt(row), row, row);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void fill(AddReminderActivity add, String title, String date) {
        ((TextView) add.findViewById(R.id.txtTitle)).setText(title);
        ((TextView) add.findViewById(R.id.txtDateTime)).setText(date);
    }

    private static void send(AddReminderActivity add) {
        tap(add, R.id.action_send);
    }

    /**
     * Taps the toolbar's menu item.
     */
    private static void tap(Activity activity, int item) {
        // performIdentifierAction returns false when no such item exists, so a missing action
        // fails the assert.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0));
        TestSupport.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> children(String path) {
        // A missing path yields an empty map, so callers can compare sizes with zero.
        Map<String, Map<String, Object>> children = (Map<String, Map<String, Object>>) TestSupport.read(path);
        return children == null ? new HashMap<String, Map<String, Object>>() : children;
    }

    private static Map<String, Object> only(String path) {
        Map<String, Map<String, Object>> children = children(path);
        // The path is used as the message, so a failure names which list had the wrong size.
        assertEquals(path, 1, children.size());
        return children.values().iterator().next();
    }

    /**
     * Keys and values alternate. An odd-length argument list throws on the last key, and a key
     * that is not a String fails the cast.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
