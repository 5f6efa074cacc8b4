package com.welbelia.mobile.reminders;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.TestSupport;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.FriendStatus;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.ReminderStatus;
import com.welbelia.mobile.model.ReminderType;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reminders tab (automatic acceptance on arrival, answering, opening a reminder) and the
 * reminder history (tabs, status filter, swipe menu, retention cut).
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static final String ME = "15550001111";
    private static final String TRUSTED = "15550002222";
    private static final String STRANGER = "15550003333";

    private MainActivity mMain;
    private ReminderArchiveListActivity mHistory;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        PreferenceUtils.saveAccountId(RuntimeEnvironment.getApplication(), ME);
        TestSupport.write("Users/" + ME + "/Settings/zone", 1);
        TestSupport.write("Users/" + TRUSTED + "/Settings/zone", 2);
        friend(TRUSTED, true);
        friend(STRANGER, false);
    }

    private static void friend(String id, boolean trusted) {
        EPContact contact = new EPContact();
        contact.setAccountId(id);
        contact.setTrusted(trusted);
        contact.setFriendStatus(FriendStatus.FTFriend);
        TestSupport.write("Users/" + ME + "/Friends/" + id, contact.toAnyObject());
    }

    /**
     * Stores a reminder as AddReminderActivity does: the Sent copy at Reminders/<sender zone>/Sent/s<key>
     * and the Received copy at Reminders/<receiver zone>/Received/r<key>, pointing back to it.
     */
    private static String[] send(String key, String sender, int senderZone, String receiver, int receiverZone,
                                 ReminderStatus status, long hoursFromNow, boolean confirm) {
        Date date = new Date(System.currentTimeMillis() + hoursFromNow * 3600 * 1000);
        TimedReminder reminder = new TimedReminder(sender, receiver, "Title " + key, false, new boolean[9], false,
                DateUtils.formatUtc(date), 0, 0, DateUtils.formatUtc(new Date()), "", confirm, false, "UTC",
                senderZone, ReminderType.Sent);
        reminder.setStatus(status);
        String sent = "Reminders/" + senderZone + "/Sent/s" + key;
        TestSupport.write(sent, reminder.toAnyObject());
        reminder.setZone(receiverZone);
        reminder.setReminderType(ReminderType.Received);
        reminder.setSentReminderKey("s" + key);
        reminder.setSentReminderZone(senderZone);
        String received = "Reminders/" + receiverZone + "/Received/r" + key;
        TestSupport.write(received, reminder.toAnyObject());
        return new String[]{sent, received};
    }

    private static Object field(String path, String name) {
        return ((Map<?, ?>) TestSupport.read(path)).get(name);
    }

    /** The main screen as the splash starts it (the stored theme read first). */
    private void startMain() {
        WelbeLiaApplication.getInsance().getThemeSettings();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        mList = mMain.getSupportFragmentManager().findFragmentByTag("RemindersFragment").getView().findViewById(R.id.lstReminders);
    }

    /** Opens the history from the reminders tab's menu. */
    private void openHistory() {
        startMain();
        ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_reminders, 0);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ReminderArchiveListActivity.class.getName(), intent.getComponent().getClassName());
        mHistory = Robolectric.buildActivity(ReminderArchiveListActivity.class, intent).setup().get();
        TestSupport.idle();
        mList = mHistory.findViewById(R.id.lstReminders);
    }

    private View row(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void selectSentTab(View screen) {
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestSupport.idle();
    }

    /** Swipes the row to the left and taps the one button its menu shows; returns its text. */
    private String swipeAndTap(int position) {
        float y = mList.getChildAt(position).getTop() + mList.getChildAt(position).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, y, 0));
        ViewGroup menu = (ViewGroup) ((ViewGroup) mList.getChildAt(position)).getChildAt(1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        TextView button = (TextView) menu.getChildAt(0);
        button.performClick();
        TestSupport.idle();
        return button.getText().toString();
    }

    @Test
    public void reminderToSelfIsAcceptedAndShownInBothLists() {
        String[] paths = send("1", ME, 1, ME, 1, ReminderStatus.Sent, 5, true);
        startMain();

        for (String path : paths) {
            assertEquals(1L, field(path, "status"));
            assertEquals(true, field(path, "hasReceived"));
        }
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("ACCEPTED", text(0, R.id.lblStatus));
        selectSentTab(mMain.getSupportFragmentManager().findFragmentByTag("RemindersFragment").getView());
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("ACCEPTED", text(0, R.id.lblStatus));
    }

    @Test
    public void trustedFriendsReminderIsAcceptedOthersWaitForAnAnswer() {
        String[] trusted = send("1", TRUSTED, 2, ME, 1, ReminderStatus.Sent, 1, false);
        String[] asking = send("2", TRUSTED, 2, ME, 1, ReminderStatus.Sent, 2, true);
        String[] stranger = send("3", STRANGER, 3, ME, 1, ReminderStatus.Sent, 3, false);
        startMain();

        assertEquals(1L, field(trusted[0], "status"));
        assertEquals(1L, field(trusted[1], "status"));
        for (String path : new String[]{asking[0], asking[1], stranger[0], stranger[1]}) {
            assertEquals(0L, field(path, "status"));
            assertEquals(true, field(path, "hasReceived"));
        }
        // Newest first: stranger, asking, trusted.
        assertEquals("PENDING", text(0, R.id.lblStatus));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.panAction).getVisibility());
        assertEquals("PENDING", text(1, R.id.lblStatus));
        assertEquals("ACCEPTED", text(2, R.id.lblStatus));
        assertEquals(View.GONE, row(2).findViewById(R.id.panAction).getVisibility());
        // A PENDING row reused for the accepted one drops its answer buttons.
        assertEquals(View.GONE, mList.getAdapter().getView(2, row(0), mList).findViewById(R.id.panAction).getVisibility());
    }

    @Test
    public void answeringChangesTheReceivedAndTheSendersCopy() {
        String[] declined = send("1", STRANGER, 3, ME, 1, ReminderStatus.Sent, 1, false);
        String[] accepted = send("2", STRANGER, 3, ME, 1, ReminderStatus.Sent, 2, false);
        startMain();

        row(0).findViewById(R.id.btnAccept).performClick();
        TestSupport.idle();
        assertEquals(3L, field(accepted[0], "status"));
        assertEquals(3L, field(accepted[1], "status"));
        assertEquals("ACCEPTED", text(0, R.id.lblStatus));

        row(1).findViewById(R.id.btnDecline).performClick();
        TestSupport.idle();
        assertEquals(4L, field(declined[0], "status"));
        assertEquals(4L, field(declined[1], "status"));
        // A declined reminder leaves the active list for the history.
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals(1, mMain.gettHistoryItems().size());
    }

    @Test
    public void tappingARowOpensItReadOnlyOrEditable() {
        send("1", STRANGER, 3, ME, 1, ReminderStatus.Sent, 1, false);
        send("2", ME, 1, ME, 1, ReminderStatus.CloudAccepted, 2, false);
        startMain();

        // Own accepted reminder (newest): Update; a friend's pending one: read-only, no action.
        int[] menuSizes = {1, 0};
        for (int position = 0; position < 2; position++) {
            mList.performItemClick(row(position), position, position);
            Intent intent = shadowOf(mMain).getNextStartedActivity();
            assertEquals(AddReminderActivity_.class.getName(), intent.getComponent().getClassName());
            assertEquals(NewReminderType.Default, intent.getSerializableExtra(NewReminderType.class.getName()));
            AddReminderActivity screen = Robolectric.buildActivity(AddReminderActivity_.class, intent).setup().get();
            TestSupport.idle();
            assertEquals(menuSizes[position], ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().size());
            assertEquals(menuSizes[position] == 1, ((EditText) screen.findViewById(R.id.txtTitle)).getKeyListener() != null);
        }
    }

    @Test
    public void historyTabsAndTheStatusFilterFromItsMenu() {
        send("1", STRANGER, 3, ME, 1, ReminderStatus.Declined, -2, false);
        send("2", STRANGER, 3, ME, 1, ReminderStatus.Ignored, -3, false);
        send("3", ME, 1, TRUSTED, 2, ReminderStatus.Sent, 4, true);
        openHistory();

        assertEquals("All Reminders", mHistory.getSupportActionBar().getTitle());
        assertEquals(2, mList.getAdapter().getCount());

        ((Toolbar) mHistory.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 2, 2); // Declined
        TestSupport.idle();
        assertEquals("Declined Reminders", mHistory.getSupportActionBar().getTitle());
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("DECLINED", text(0, R.id.lblStatus));
        View declinedRow = row(0);

        selectSentTab(mHistory.getWindow().getDecorView());
        assertEquals("All Reminders", mHistory.getSupportActionBar().getTitle());
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("WAITING", text(0, R.id.lblStatus));
        // The DECLINED row reused for it takes the WAITING badge's own colour.
        assertEquals(badgeColour(row(0)), badgeColour(mList.getAdapter().getView(0, declinedRow, mList)));
    }

    private static int badgeColour(View row) {
        return ((GradientDrawable) row.findViewById(R.id.lblStatus).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void historySwipeDeletesOrCancelsAFutureSentReminder() {
        String[] declined = send("1", STRANGER, 3, ME, 1, ReminderStatus.Declined, -2, false);
        String[] future = send("2", ME, 1, TRUSTED, 2, ReminderStatus.CloudAccepted, 4, false);
        String[] past = send("3", ME, 1, TRUSTED, 2, ReminderStatus.CloudAccepted, -4, false);
        openHistory();

        assertEquals("Delete", swipeAndTap(0));
        assertEquals(true, field(declined[1], "receivedDelete"));
        assertEquals(true, field(declined[1], "reminderDelete"));
        assertEquals(false, field(declined[0], "sentDelete"));
        assertEquals(0, mList.getAdapter().getCount());

        selectSentTab(mHistory.getWindow().getDecorView());
        assertEquals("Cancel", swipeAndTap(0));
        for (String path : future) {
            assertEquals(5L, field(path, "status"));
            assertEquals(1L, field(path, "reminderCancelStatus"));
        }
        assertEquals("CANCELLED", text(0, R.id.lblStatus));

        assertEquals("Delete", swipeAndTap(1));
        assertEquals(true, field(past[0], "sentDelete"));
        assertEquals(true, field(past[0], "reminderDelete"));
        assertEquals(false, field(past[1], "reminderDelete"));
        assertEquals(1, mList.getAdapter().getCount());
    }

    @Test
    public void historyKeepsClosedRemindersOnlyForTheRetentionDays() {
        // Default retention: 90 days.
        send("1", STRANGER, 3, ME, 1, ReminderStatus.Declined, -89 * 24, false);
        send("2", STRANGER, 3, ME, 1, ReminderStatus.Declined, -91 * 24, false);
        openHistory();

        assertEquals(2, mMain.getAllReceivedItems().size());
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("Title 1", text(0, R.id.lblTitle));
    }
}
