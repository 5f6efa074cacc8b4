/*
 * Shows the user's reminder archive in a swipeable list, either the received history or the sent
 * items taken from the main activity, narrowed to the status chosen in a filter dialog and sorted
 * newest first. Tab changes, filter choices and EventBus refresh events all go through reloadData,
 * which rebuilds mFilteredReminders, retitles the action bar and redraws the adapter. The adapter,
 * the row click handler and the swipe-menu handler all index into that same list, so it has to be
 * replaced before the adapter is notified. Swiping a row either sets delete flags in Firebase or
 * cancels the reminder, which first updates the sender's record and then looks up the receiver's
 * zone to update the receiver's copies. Nothing here removes rows itself; the list only changes
 * when a refresh event arrives or the user changes the tab or filter.
 */
package com.welbelia.mobile.reminders;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.aesthetic.AestheticActivity;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.ListDialog;
import com.welbelia.mobile.ListDialogListener;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.ReminderStatus;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.EnumUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements ListDialogListener so that the status filter dialog opened by filter() reports the
 * chosen row back through onItemClick.
 */
public class ReminderArchiveListActivity extends AestheticActivity implements ListDialogListener {
    private static final String TAG = ReminderArchiveListActivity.class.getSimpleName();
    /**
     * Index into the three parallel status arrays; it is the starting filter and is restored
     * whenever the tab changes.
     */
    private static final int DEFAULT_SELECTED_STATUS_INDEX = 4;

    private SwipeMenuListView mLstReminders;
    private EfficientAdapter mLstRemindersAdapter;
    /**
     * Rows currently shown, in display order. Each reload replaces the whole list, and list
     * positions from clicks and swipe menus are looked up in it directly.
     */
    private List<TimedReminder> mFilteredReminders;
    /**
     * Index shared by the three arrays below, which must have the same length and order: names
     * feed the filter dialog, ids decide the filtering and titles set the action bar text.
     */
    private int mSelectedStatusIndex;
    private String[] mReminderStatusNames;
    /**
     * Each entry is "0" for no filtering, or one or more integer status values joined by commas,
     * for example "2,3".
     */
    private String[] mReminderStatusIds;
    private String[] mReminderStatusTitles;
    /**
     * True for the received tab. It chooses the source list, the "from" or "to" wording of each
     * row, which delete flag is written, and it is required to be false for a row to get the
     * cancel menu.
     */
    private boolean mReceivedTabActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder_archive_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The arrays must be loaded before the title is set and before getFilteredReminders runs,
        // since both index into them.
        mReminderStatusNames = getResources().getStringArray(R.array.reminder_status_name);
        mReminderStatusIds = getResources().getStringArray(R.array.reminder_status_id);
        mReminderStatusTitles = getResources().getStringArray(R.array.reminder_status_title);
        mSelectedStatusIndex = DEFAULT_SELECTED_STATUS_INDEX;
        getSupportActionBar().setTitle(mReminderStatusTitles[mSelectedStatusIndex]);

        // Set before getFilteredReminders is first called below, which reads it to choose the
        // received history as the source.
        mReceivedTabActive =  true;

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected: " + tab.getText());

                // The tab is identified by its visible text compared case-insensitively with the
                // received-tab string; every other tab is treated as the sent tab.
                mReceivedTabActive = getResources().getString(R.string.tab_title_received).equalsIgnoreCase(tab.getText().toString());
                // Switching tabs drops any chosen filter, so the title and rows go back to the
                // default status entry.
                mSelectedStatusIndex = DEFAULT_SELECTED_STATUS_INDEX;

                // Only a real selection reloads; reselecting the current tab only logs.
                reloadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabUnselected: " + tab.getText());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabReselected: " + tab.getText());
            }
        });

        mLstReminders = findViewById(R.id.lstReminders);

        // The empty view is added to the list's parent so it can take the list's place;
        // setEmptyView then shows it whenever the adapter count is zero.
        View emptyView = getLayoutInflater().inflate(R.layout.view_no_reminders, null);
        ((ViewGroup) mLstReminders.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLstReminders.setEmptyView(emptyView);
        mLstReminders.setCacheColorHint(Color.TRANSPARENT);

        // Filled before the adapter is built and attached, because getCount reads this list as
        // soon as the list view asks for rows.
        mFilteredReminders = getFilteredReminders();
        mLstRemindersAdapter = new EfficientAdapter(getLayoutInflater());
        mLstReminders.setAdapter(mLstRemindersAdapter);
        mLstReminders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick position: " + position);
                // The position indexes mFilteredReminders, the same list the adapter drew this row
                // from.
                final TimedReminder aReminder = mFilteredReminders.get(position);

                // Opens the reminder editor with the Default reminder type and the tapped reminder
                // passed as an intent extra.
                Intent intent = new Intent(ReminderArchiveListActivity.this, AddReminderActivity_.class);
                intent.putExtra(NewReminderType.class.getName(), NewReminderType.Default);
                intent.putExtra(TimedReminder.class.getName(), aReminder);
                startActivity(intent);
            }
        });

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // The menu type comes from the adapter's getItemViewType: 0 gets a single Delete
                // item and 1 gets a single Cancel item, one menu layout per view type.
                switch (menu.getViewType()) {
                    case 0:
                        createDeleteMenu(menu);
                        break;
                    case 1:
                        createCancellableMenu(menu);
                        break;
                }
            }
        };

        mLstReminders.setMenuCreator(creator);
        mLstReminders.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Log.d(TAG, "menu clicked at position: " + position + ", index: " + index);
                final TimedReminder aReminder = mFilteredReminders.get(position);

                // Type 1 rows have only the Cancel item, at index 0, so this branch cancels; every
                // other row has only Delete, so it deletes. Returning false lets the library close
                // the menu after the click.
                if (mLstRemindersAdapter.getItemViewType(position) == 1 && index == 0) {
                    cancelReminder(aReminder);
                } else {
                    deleteReminder(aReminder);
                }

                return false;
            }
        });

        // Registered only after the adapter exists, because an incoming refresh event calls
        // reloadData, which notifies the adapter; onDestroy unregisters it again.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reminder_archive_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow acts the same as the back button.
                super.onBackPressed();
                result = true;
                break;
            case R.id.action_filter:
                // Opens the status dialog; the choice comes back through onItemClick.
                filter();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Subscribe
    public void onEvent(EventBusEvent event) {
        Log.d(TAG, "onEvent triggered event: " + event.getEvent());

        // Either refresh event reloads the list, whichever tab is active, since each reload reads
        // the current tab's source list again.
        if("SentReminderListRefreshedNotification".equals(event.getEvent()) || "ReceivedReminderListRefreshedNotification".equals(event.getEvent())) {
            reloadData();
        }
    }

    /**
     * The order matters: the list is replaced first, then the title is set for the current filter
     * index, and only then the adapter redraws from the new list.
     */
    private void reloadData() {
        mFilteredReminders = getFilteredReminders();
        getSupportActionBar().setTitle(mReminderStatusTitles[mSelectedStatusIndex]);
        mLstRemindersAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the rows for the active tab and status filter. The source list is copied first so
     * that filtering and sorting never reorder the main activity's lists.
     */
    private List<TimedReminder> getFilteredReminders() {
        MainActivity mainActivity = WelbeLiaApplication.getInsance().getMainActivity();
        List<TimedReminder> filterItems;
        List<TimedReminder> allItems;

        if (mReceivedTabActive) {
            allItems = new ArrayList<>(mainActivity.gettHistoryItems());
        } else {
            allItems = new ArrayList<>(mainActivity.getSentItems());
        }

        // For example, with the entry "2,3" the loop below maps 2 and 3 to enum constants through
        // EnumUtils.fromValue and keeps every item whose status equals either one.
        // Integer.parseInt throws on any entry that is not a plain integer.
        String statusId = mReminderStatusIds[mSelectedStatusIndex];

        if (!"0".equals(statusId)) {
            filterItems = new ArrayList<>();
            String[] statusIds = statusId.split(",");
            ReminderStatus[] statuses = new ReminderStatus[statusIds.length];

            for (int i = 0; i < statusIds.length; i++) {
                statuses[i] = EnumUtils.fromValue(ReminderStatus.class, Integer.parseInt(statusIds[i]));
            }

            // An item is added once for each status in the array it equals, so the ids within one
            // entry have to be distinct to keep each row single.
            for (TimedReminder item : allItems) {
                for (ReminderStatus status : statuses) {
                    if (item.getStatus() == status) {
                        filterItems.add(item);
                    }
                }
            }
        } else {
            // "0" means no filter; every item of the active tab is kept.
            filterItems = new ArrayList<>(allItems);
        }

        // Newest reminders first
        Collections.sort(filterItems, new Comparator<TimedReminder>() {
            @Override
            public int compare(TimedReminder timedReminder1, TimedReminder timedReminder2)
            {
                // The arguments are swapped to sort in descending order: timestamps 100 and 200
                // put the 200 reminder first. Collections.sort is stable, so reminders with equal
                // timestamps keep their source order.
                return Long.compare(timedReminder2.getDateTimestamp(), timedReminder1.getDateTimestamp());
            }
        });

        return filterItems;
    }

    /**
     * Builds the single Delete item shown for view type 0; it sits at index 0, which the menu
     * click handler relies on.
     */
    private void createDeleteMenu(SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(ReminderArchiveListActivity.this);
        deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.decline_button_background)));
        deleteItem.setWidth(getResources().getDimensionPixelSize(R.dimen.width_list_button));
        deleteItem.setTitle(getResources().getString(R.string.text_delete));
        deleteItem.setTitleSize(18);
        deleteItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(deleteItem);
    }

    /**
     * Builds the single Cancel item for view type 1. It matches the delete item except for its
     * title, so both kinds of row look the same until read.
     */
    private void createCancellableMenu(SwipeMenu menu) {
        SwipeMenuItem cancelItem = new SwipeMenuItem(ReminderArchiveListActivity.this);
        cancelItem.setBackground(new ColorDrawable(getResources().getColor(R.color.decline_button_background)));
        cancelItem.setWidth(getResources().getDimensionPixelSize(R.dimen.width_list_button));
        cancelItem.setTitle(getResources().getString(R.string.text_cancel));
        cancelItem.setTitleSize(18);
        cancelItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(cancelItem);
    }

    /**
     * Marks a reminder deleted by writing boolean flags under Reminders/<zone>/<type>/<key>. The
     * writes have no completion listener, and the row only disappears once a later refresh event
     * reloads the data.
     */
    private void deleteReminder(final TimedReminder reminderItem) {
        final DatabaseReference dbRef = WelbeLiaApplication.getInsance().getDbRef();
        final String currentAccountId = PreferenceUtils.getAccountId(this);

        // A reminder sent by someone else is flagged as deleted on the receiving side, on
        // whichever tab it is listed.
        if (!reminderItem.getSender().equals(currentAccountId)) {

            DatabaseReference itemsRef = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("receivedDelete");
            itemsRef.setValue(true);

            DatabaseReference itemsRefReminder = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("reminderDelete");
            itemsRefReminder.setValue(true);

        } else {

            if (mReceivedTabActive) {

                // On the received tab, the user's own reminder is flagged only when the user is
                // also its receiver; otherwise nothing is written.
                if (reminderItem.getReceiver().equals(currentAccountId)) {
                    DatabaseReference itemsRef = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("receivedDelete");
                    itemsRef.setValue(true);

                    DatabaseReference itemsRefReminder = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("reminderDelete");
                    itemsRefReminder.setValue(true);
                }

            } else {

                // On the sent tab, the user's own reminder gets the sent-side flag instead of the
                // received-side one.
                final DatabaseReference itemsRef = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("sentDelete");
                itemsRef.setValue(true);

                DatabaseReference itemsRefReminder = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("reminderDelete");
                itemsRefReminder.setValue(true);
            }
        }
    }

    /**
     * Cancels a sent reminder in two stages: it first writes the Cancelled status value and
     * reminderCancelStatus 1 on the sender's record, then reads the receiver's zone once and
     * applies the same two fields to the receiver's copies.
     */
    private void cancelReminder(final TimedReminder reminderItem) {
        final DatabaseReference dbRef = WelbeLiaApplication.getInsance().getDbRef();

        DatabaseReference statusRef = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("status");
        statusRef.setValue(ReminderStatus.Cancelled.getValue());

        DatabaseReference cancelStatusRef = dbRef.child("Reminders").child(Integer.toString(reminderItem.getZone())).child(reminderItem.getReminderType().toString()).child(reminderItem.getKey()).child("reminderCancelStatus");
        cancelStatusRef.setValue(1);

        // The receiver's zone is read from Users/<receiver>/Settings/zone because the receiver's
        // copies are stored under that zone and not under the sender's.
        DatabaseReference itemsRefSingle = dbRef.child("Users").child(reminderItem.getReceiver()).child("Settings").child("zone");
        itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If the receiver has no zone stored, the sender's record stays cancelled, the
                // receiver's copies are left alone and no message is shown.
                if (dataSnapshot.getValue() != null) {
                    Integer friendZone = dataSnapshot.getValue(Integer.class);
                    // For example, a zone of 3 gives the path "Reminders/3/Received".
                    final String receivedReminderPath = String.format("%s/%s/%s", "Reminders", friendZone.toString(), "Received");

                    // Matches every received copy whose sentReminderKey equals this reminder's
                    // key; each match gets the same two fields as the sender's record.
                    Query itemsReceiverRefSingle = dbRef.child(receivedReminderPath).orderByChild("sentReminderKey").equalTo(reminderItem.getKey());
                    itemsReceiverRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            for (DataSnapshot item : dataSnapshot.getChildren()) {
                                DatabaseReference receivedStatusRef = dbRef.child(receivedReminderPath).child(item.getKey()).child("status");
                                receivedStatusRef.setValue(ReminderStatus.Cancelled.getValue());

                                DatabaseReference receivedCancelStatusRef = dbRef.child(receivedReminderPath).child(item.getKey()).child("reminderCancelStatus");
                                receivedCancelStatusRef.setValue(1);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Shown only when the read of the received copies fails; the sender's
                            // record has already been written by then.
                            UIUtils.showToast(ReminderArchiveListActivity.this, "The receiver's copy could not be cancelled.");
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                UIUtils.showToast(ReminderArchiveListActivity.this, "The receiver's copy could not be cancelled.");
            }
        });
    }

    /**
     * Adapter for the swipe list. It has no data of its own and reads the activity's
     * mFilteredReminders, mReceivedTabActive and the application's user data on every call.
     */
    public class EfficientAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mInflater;

        public EfficientAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mFilteredReminders.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position and not the reminder; the callers in this class look the
            // reminder up in mFilteredReminders themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 1 = own sent reminder that is still upcoming and can be cancelled, 0 = any other
        @Override
        public int getItemViewType(int position) {
            TimedReminder aReminder = mFilteredReminders.get(position);
            final String currentAccountId = PreferenceUtils.getAccountId(ReminderArchiveListActivity.this);
            // Every condition must hold for type 1. The timestamp is compared with the current
            // time divided by 1000, so it is treated as seconds: at a current time of
            // 1,700,000,000,000 ms the limit is 1,700,000,000, and a reminder stamped
            // 1,700,000,100 still counts as upcoming. The result is worked out on each call, so a
            // row falls back to type 0 and the delete menu once its time has passed.
            return aReminder.getSender().equals(currentAccountId) && !mReceivedTabActive &&
                    aReminder.getReminderCancelled() == 0 && aReminder.getStatus() != ReminderStatus.Declined && !aReminder.isMarkAsCompleted() &&
                    (aReminder.getDateTimestamp() > (new Date().getTime() / 1000)) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both values returned by getItemViewType, 0 and 1, which are also the two
            // cases the menu creator handles.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the icons, status badge and note views below are set on every
            // call rather than only when the row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_reminder, null);
            }

            // Even rows are transparent and odd rows get the grouped background, giving
            // alternating stripes.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.group_tableview_background));
            }

            final TimedReminder aReminder = mFilteredReminders.get(position);
            final String currentAccountId = PreferenceUtils.getAccountId(ReminderArchiveListActivity.this);
            final UserInfo currentUserInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();

            TextView lblExclamation = (TextView)convertView.findViewById(R.id.lblExclamation);
            ImageView imgPhoneReminderLogo = (ImageView) convertView.findViewById(R.id.imgPhoneReminderLogo);
            ImageView imgPhoneReminderRepeat = (ImageView) convertView.findViewById(R.id.imgPhoneReminderRepeat);
            TextView lblSender = (TextView)convertView.findViewById(R.id.lblSender);
            TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
            TextView lblNote = (TextView)convertView.findViewById(R.id.lblNote);
            RelativeLayout panAction = (RelativeLayout)convertView.findViewById(R.id.panAction);
            TextView lblStatus = (TextView)convertView.findViewById(R.id.lblStatus);
            TextView lblShowNote = (TextView)convertView.findViewById(R.id.lblShowNote);

            imgPhoneReminderLogo.setVisibility(aReminder.isPhoneReminder() ? View.VISIBLE : View.INVISIBLE);
            imgPhoneReminderRepeat.setVisibility(aReminder.isHasRecurring() && aReminder.isRecurring() ? View.VISIBLE : View.INVISIBLE);
            lblExclamation.setVisibility(aReminder.isUrgent() ? View.VISIBLE : View.INVISIBLE);

            // parseFullDate can return null; the non-phone branches below then leave the date line
            // empty.
            Date reminderDateTime = DateUtils.parseFullDate(aReminder.getReminderDate());

            String senderText;
            // Phone reminders always read "from Phone", on either tab, without looking up a
            // contact.
            if (aReminder.isPhoneReminder()) {
                senderText = String.format("%s at %s from %s", DateUtils.formatShortDate(reminderDateTime, currentUserInfo.getTimezone()),
                        DateUtils.formatShortTime(reminderDateTime, currentUserInfo.getTimezone()), "Phone");
            } else {
                // The name shown is "Me" for the current account, otherwise the local contact's
                // display name if the account is a known contact, otherwise the raw account id.
                if (mReceivedTabActive) {
                    String senderName = aReminder.getSender();

                    if (aReminder.getSender().equals(currentAccountId)) {
                        senderName = "Me";
                    } else if (WelbeLiaApplication.getInsance().getLocalContactList().containsKey(aReminder.getSender())) {
                        senderName = WelbeLiaApplication.getInsance().getLocalContactList().get(aReminder.getSender()).getDisplayName();
                    }
                    if (reminderDateTime != null) {
                        senderText = String.format("%s at %s from %s", DateUtils.formatShortDate(reminderDateTime, currentUserInfo.getTimezone()),
                                DateUtils.formatShortTime(reminderDateTime, currentUserInfo.getTimezone()), senderName);
                    } else {
                        senderText = "";
                    }
                } else {
                    String toName = aReminder.getReceiver();

                    if (aReminder.getReceiver().equals(currentAccountId)) {
                        toName = "Me";
                    } else if (WelbeLiaApplication.getInsance().getLocalContactList().containsKey(aReminder.getReceiver())) {
                        toName = WelbeLiaApplication.getInsance().getLocalContactList().get(aReminder.getReceiver()).getDisplayName();
                    }
                    if (reminderDateTime != null) {
                        senderText = String.format("%s at %s to %s", DateUtils.formatShortDate(reminderDateTime, currentUserInfo.getTimezone()),
                                DateUtils.formatShortTime(reminderDateTime, currentUserInfo.getTimezone()), toName);
                    } else {
                        senderText = "";
                    }
                }
            }

            // The user's own reminders get " on <created date> at <created time>" appended. If the
            // created date does not parse, the whole line is cleared, including the part built
            // above.
            if (aReminder.getSender().equals(currentAccountId)) {
                Date createdDateTime = DateUtils.parseFullDate(aReminder.getCreatedDate());
                if (createdDateTime != null) {
                    senderText = String.format("%s on %s at %s", senderText,
                            DateUtils.formatShortDate(createdDateTime, currentUserInfo.getTimezone()),
                            DateUtils.formatShortTime(createdDateTime, currentUserInfo.getTimezone()));
                } else {
                    senderText = "";
                }
            }

            lblSender.setText(senderText);

            if (reminderDateTime != null && (reminderDateTime.getTime() - (new Date().getTime()) < 0)) {
                lblTitle.setTextColor(Color.argb(255, 71, 71, 71));
            } else {
                lblTitle.setTextColor(Color.argb(255, 71, 71, 71));
            }
            // Both branches above set the same grey title color.
            lblTitle.setText(aReminder.getTitle());

            // The action panel is hidden on every row here.
            panAction.setVisibility(View.GONE);

            // A status that none of the branches below match shows a blank badge.
            lblStatus.setBackgroundResource(0);
            lblStatus.setText("");
            // Completion takes priority over status for the badge background; a status not listed
            // below keeps the cleared background.
            if (aReminder.isMarkAsCompleted()) {
                lblStatus.setBackgroundResource(R.drawable.completed_round_rect);
            } else {
                if (aReminder.getStatus() == ReminderStatus.Ignored) {
                    lblStatus.setBackgroundResource(R.drawable.ignored_round_rect);
                } else if (aReminder.getStatus() == ReminderStatus.Declined) {
                    lblStatus.setBackgroundResource(R.drawable.declined_round_rect);
                } else if (aReminder.getStatus() == ReminderStatus.Accepted || aReminder.getStatus() == ReminderStatus.CloudAccepted) {
                    lblStatus.setBackgroundResource(R.drawable.accepted_round_rect);
                } else if (aReminder.getStatus() == ReminderStatus.Sent) {
                    lblStatus.setBackgroundResource(R.drawable.cloud_accepted_round_rect);
                }
            }

            // White is the default badge text; only completed reminders switch to dark grey.
            lblStatus.setTextColor(Color.WHITE);

            if (aReminder.isMarkAsCompleted()) {
                lblStatus.setText("COMPLETED");
                lblStatus.setTextColor(getResources().getColor(R.color.dark_gray_text));
            } else {
                // A cancelled reminder gets the cancelled background over whatever was chosen
                // above, unless it is completed.
                if (aReminder.getReminderCancelled() != 0) {
                    lblStatus.setBackgroundResource(R.drawable.cancelled_round_rect);
                    lblStatus.setText("CANCELLED");
                } else {
                    if (aReminder.getStatus() == ReminderStatus.Ignored) {
                        lblStatus.setText("IGNORED");
                    } else if (aReminder.getStatus() == ReminderStatus.Declined) {
                        lblStatus.setText("DECLINED");
                    } else if (aReminder.getStatus() == ReminderStatus.Accepted || aReminder.getStatus() == ReminderStatus.CloudAccepted) {
                        lblStatus.setText("ACCEPTED");
                    } else if (aReminder.getStatus() == ReminderStatus.Sent && !aReminder.getSender().equals(currentAccountId)) {
                        lblStatus.setText("PENDING");
                    } else if (aReminder.getStatus() == ReminderStatus.Sent && aReminder.getSender().equals(currentAccountId)) {
                        lblStatus.setText("WAITING");
                    }
                }
            }

            // The show/hide state lives in the label's own text and not in the reminder. A
            // recycled row therefore opens with whatever state its label held for its previous
            // position.
            if(!TextUtils.isEmpty(aReminder.getNote())){
                lblShowNote.setVisibility(View.VISIBLE);
                lblNote.setVisibility(View.VISIBLE);
                // The listener is set again on each bind so that it captures this row's reminder
                // and note view, not those of an earlier position.
                lblShowNote.setTag(position);
                if(getResources().getString(R.string.text_show_note).equals(lblShowNote.getText().toString())){
                    lblNote.setText("");
                } else {
                    lblNote.setText(aReminder.getNote());
                }
                lblShowNote.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView)v;
                        // Clicking flips the label between the show and hide strings and shows or
                        // clears the note text to match.
                        if(getResources().getString(R.string.text_show_note).equals(button.getText().toString())){
                            button.setText(getResources().getString(R.string.text_hide_note));
                            lblNote.setText(aReminder.getNote());
                        } else {
                            button.setText(getResources().getString(R.string.text_show_note));
                            lblNote.setText("");
                        }
                    }
                });
            } else {
                // Rows without a note hide both the label and the note so that no earlier row's
                // note is left showing.
                lblShowNote.setVisibility(View.GONE);
                lblNote.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * The dialog tag "Status" is what onItemClick checks for; the options are the status names in
     * array order.
     */
    private void filter() {
        ListDialog dialog = new ListDialog();
        dialog.setOptions( "Status Filter", mReminderStatusNames, this);
        dialog.show(getSupportFragmentManager(), "Status");
        Log.d(TAG, "filter");
    }

    @Override
    public void onItemClick(String tag, int which) {
        if("Status".equals(tag)) {
            mSelectedStatusIndex = which;
            reloadData();
        }
    }
}
