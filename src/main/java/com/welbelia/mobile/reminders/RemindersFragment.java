/*
 * Shows one tab's reminders at a time, as a copy of MainActivity's received or sent list sorted by
 * date. A tab switch, a return from hidden, or either refreshed-list event on EventBus calls
 * reloadData, which rebuilds mFilteredReminders and tells EfficientAdapter to redraw. The adapter
 * and the row click handler both index mFilteredReminders, so each new list must be followed by
 * notifyDataSetChanged. The Accept and Decline buttons in each row write the answer to the
 * database through answerReminder.
 */
package com.welbelia.mobile.reminders;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.ReminderStatus;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Tab 0: the active Received and Sent reminders that MainActivity keeps, one list per tab. A
 * pending received reminder is accepted or declined from its row.
 */
public class RemindersFragment extends Fragment {

    private static final String TAG = RemindersFragment.class.getSimpleName();

    private ListView mLstReminders;
    private EfficientAdapter mLstRemindersAdapter;
    /**
     * The rows the adapter shows: a sorted copy for the active tab, replaced on each reload and
     * never edited in place.
     */
    private List<TimedReminder> mFilteredReminders;
    /**
     * True while the Received tab (position 0) is selected, false for Sent. It picks the source
     * list in getFilteredReminders and is passed to fillReminder for each row.
     */
    private boolean mReceivedTabActive;

    public RemindersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reminders, container, false);

        // The layout's first tab (Received) is selected when it is inflated.
        mReceivedTabActive = true;

        mLstReminders = (ListView) rootView.findViewById(R.id.lstReminders);

        // The empty view is added beside the ListView in its parent because setEmptyView only
        // toggles visibility, so the view must already be in the layout to appear when the tab has
        // no reminders.
        View emptyView = inflater.inflate(R.layout.view_no_reminders, null);
        ((ViewGroup) mLstReminders.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLstReminders.setEmptyView(emptyView);
        mLstReminders.setCacheColorHint(Color.TRANSPARENT);

        // This is built after mReceivedTabActive is set, so the first load reads the received
        // list.
        mFilteredReminders = getFilteredReminders();
        mLstRemindersAdapter = new EfficientAdapter(inflater);
        mLstReminders.setAdapter(mLstRemindersAdapter);
        mLstReminders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick position: " + position);
                // The position indexes the same list that getCount reports, so the clicked row and
                // the opened reminder match.
                TimedReminder aReminder = mFilteredReminders.get(position);

                // Opens the reminder in AddReminderActivity_ with NewReminderType.Default. The
                // reminder goes in as an extra keyed by its class name.
                Intent intent = new Intent(getActivity(), AddReminderActivity_.class);
                intent.putExtra(NewReminderType.class.getName(), NewReminderType.Default);
                intent.putExtra(TimedReminder.class.getName(), aReminder);
                startActivity(intent);
            }
        });

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is Received and any other position is Sent. The reload then swaps the
                // rows to the newly selected list.
                mReceivedTabActive = tab.getPosition() == 0;
                reloadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Rows are filled with the current settings, such as the timezone, on every getView, so
        // reloading when the tab shows again shows settings changed while it was hidden.
        if (!hidden && mLstRemindersAdapter != null) {
            // Runs only once onCreateView has set the adapter, which reloadData notifies.
            reloadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventBusEvent event) {
        Log.d(TAG, "onEvent triggered event: " + event.getEvent());

        // Both events reload because getFilteredReminders re-reads the active tab's list,
        // whichever list changed.
        if ("SentReminderListRefreshedNotification".equals(event.getEvent()) || "ReceivedReminderListRefreshedNotification".equals(event.getEvent())) {
            reloadData();
        }
    }

    private void reloadData() {
        // The list is replaced before notifying, so getCount and getView read the new rows.
        mFilteredReminders = getFilteredReminders();
        mLstRemindersAdapter.notifyDataSetChanged();
    }

    private List<TimedReminder> getFilteredReminders() {
        // MainActivity is reached through the application object, and its two lists are the source
        // for both tabs.
        MainActivity mainActivity = WelbeLiaApplication.getInsance().getMainActivity();

        // A copy, so sorting leaves the main activity's list alone.
        List<TimedReminder> items;
        if (mReceivedTabActive) {
            items = new ArrayList<>(mainActivity.getReceivedItems());
        } else {
            items = new ArrayList<>(mainActivity.getSentItems());
        }

        // Newest reminders first
        Collections.sort(items, new Comparator<TimedReminder>() {
            @Override
            public int compare(TimedReminder timedReminder1, TimedReminder timedReminder2) {
                // The arguments are swapped to sort in descending order. With t1 at 100 and t2 at
                // 200 it returns Long.compare(200, 100) = 1, so the 100 reminder sorts after the
                // 200 one. Long.compare also avoids the overflow of subtracting timestamps.
                return Long.compare(timedReminder2.getDateTimestamp(), timedReminder1.getDateTimestamp());
            }
        });

        return items;
    }

    /**
     * Writes the answer on the received copy, which MainActivity read from this user's zone, and
     * on the sender's copy it points back to, in one update.
     */
    private void answerReminder(TimedReminder reminderItem, ReminderStatus status) {
        DatabaseReference dbRef = WelbeLiaApplication.getInsance().getDbRef();
        // The user's zone number, as text, picks the received branch. For example, zone 3 gives
        // Reminders/3/Received/<key>/status.
        String userZone = Integer.toString(WelbeLiaApplication.getInsance().getUserZone());

        Map<String, Object> childrenToUpdate = new HashMap<>();
        childrenToUpdate.put(String.format("%s/%s/%s/%s/%s", "Reminders", userZone, "Received", reminderItem.getKey(), "status"), status.getValue());
        // A received copy with no sent key updates only itself. Otherwise the sender's copy in the
        // sender's zone, for example Reminders/5/Sent/<sentKey>/status, gets the same status
        // value.
        if (!TextUtils.isEmpty(reminderItem.getSentReminderKey())) {
            childrenToUpdate.put(String.format("%s/%s/%s/%s/%s", "Reminders", reminderItem.getSentReminderZone().toString(), "Sent", reminderItem.getSentReminderKey(), "status"), status.getValue());
        }
        // updateChildren sets only the listed status paths and leaves the reminders' other fields
        // as they are.
        dbRef.updateChildren(childrenToUpdate);
    }

    /**
     * Reads the enclosing fragment's mFilteredReminders directly, so it must be notified after
     * every replacement of that list.
     */
    public class EfficientAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. Everything below sets its background, contents
            // and listeners again for the new position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_reminder, null);
            }

            // Even rows are transparent and odd rows use group_tableview_background: rows 0, 2 and
            // 4 are clear, and rows 1, 3 and 5 are shaded.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.group_tableview_background));
            }

            // Declared final so the click listeners below can capture it.
            final TimedReminder aReminder = mFilteredReminders.get(position);

            UIUtils.fillReminder(convertView, aReminder, mReceivedTabActive, mReceivedTabActive);

            // The listeners are set on every call because a recycled row would otherwise answer
            // for the reminder it showed before.
            convertView.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answerReminder(aReminder, ReminderStatus.Accepted);
                }
            });

            convertView.findViewById(R.id.btnDecline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answerReminder(aReminder, ReminderStatus.Declined);
                }
            });

            return convertView;
        }
    }
}
