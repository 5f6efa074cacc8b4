/*
 * Shows either the filtered friends or the filtered groups in one ListView, switched by a two-tab
 * TabLayout. A tap opens a detail screen, asks to accept a received request or, in select mode,
 * passes a Receiver to the listener. The source data come from the main activity held by the
 * application; reloadData rebuilds both filtered lists from it and notifies the adapter. EventBus
 * events drive the reloads: search text changes, only while resumed, and friend or group list
 * refreshes. The adapter and the click handler both read mFriendTabActive and the same two lists,
 * so a position always indexes the list that was drawn.
 */
package com.welbelia.mobile.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.google.firebase.database.DatabaseReference;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.FriendStatus;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.model.ProfileType;
import com.welbelia.mobile.model.Receiver;
import com.welbelia.mobile.model.ReceiverType;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.PreferenceUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Tab 1: the friends (the user's own "Me" row first) or the groups, filtered by the search text.
 * A tap opens the friend or group, or, in select mode, hands it to the listener as a Receiver.
 */
public class FriendsFragment extends Fragment {

    private static final String TAG = FriendsFragment.class.getSimpleName();

    private ListView mLstFriends;
    private EfficientAdapter mLstFriendsAdapter;
    /**
     * Rebuilt by reloadData; the click handler indexes into it by row position, so it must be the
     * list the adapter last drew.
     */
    private List<EPContact> mFilteredContacts;
    private List<Group> mFilteredGroups;
    /**
     * Null until the first search event; null or empty matches everything.
     */
    private String mSearchText;
    /**
     * Chooses the list used by getCount, getView and the click handler.
     */
    private boolean mFriendTabActive;
    /**
     * In select mode taps report a Receiver instead of opening screens, and tab changes are not
     * passed to the main activity.
     */
    private boolean mSelectMode;
    /**
     * Only called in select mode.
     */
    private OnFragmentInteractionListener mListener;

    public FriendsFragment() {
    }

    /**
     * Read at tap time and on tab change, so it can be set before or after the view exists.
     */
    public void setSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
    }

    public void setInteractionListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        // The layout's first tab (Friends) is selected when it is inflated.
        mFriendTabActive = true;

        mLstFriends = (ListView) rootView.findViewById(R.id.lstFriends);

        // Added to the list's parent so ListView.setEmptyView can swap visibility between the two;
        // it gets match-parent layout params because it was inflated without a parent.
        View emptyView = inflater.inflate(R.layout.view_no_friends, null);
        ((ViewGroup) mLstFriends.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLstFriends.setEmptyView(emptyView);
        mLstFriends.setCacheColorHint(Color.TRANSPARENT);

        // Both lists are built before the adapter is attached, since getCount reads them at once.
        mFilteredContacts = getFilteredContacts();
        mFilteredGroups = getFilteredGroups();
        mLstFriendsAdapter = new EfficientAdapter(inflater);
        mLstFriends.setAdapter(mLstFriendsAdapter);
        mLstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick position: " + position);

                // The position maps straight into the active list, because getCount and getView
                // use the same flag and list.
                if (mFriendTabActive) {
                    EPContact contact = mFilteredContacts.get(position);
                    if (mSelectMode) {
                        // For the user's own row the receiver's name is "Me", since getContactName
                        // is used.
                        mListener.onReceiverSelected(new Receiver(getContactName(contact), contact.getKey(), ReceiverType.Friend));
                    } else if (contact.getFriendStatus() == FriendStatus.FTReceived) {
                        confirmAcceptFriend(contact);
                    } else {
                        showProfile(contact);
                    }
                } else {
                    Group group = mFilteredGroups.get(position);
                    if (mSelectMode) {
                        mListener.onReceiverSelected(new Receiver(group.getName(), group.getKey(), ReceiverType.Group));
                    } else {
                        showGroup(group);
                    }
                }
            }
        });

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is Friends; any other position is Groups.
                mFriendTabActive = tab.getPosition() == 0;
                // The main activity's add action follows this tab; a chooser leaves it alone.
                if (!mSelectMode) {
                    WelbeLiaApplication.getInsance().getMainActivity().setFriendTabActive(mFriendTabActive);
                }
                // Both lists are already filtered; only which one is shown changes, so a notify is
                // enough.
                mLstFriendsAdapter.notifyDataSetChanged();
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
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers again whenever the view is rebuilt, so registration follows the
        // view, not the fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Without a thread mode EventBus calls this on the posting thread, and it updates the adapter,
     * so these events must be posted on the main thread.
     */
    @Subscribe
    public void onEvent(EventBusEvent event) {
        Log.d(TAG, "onEvent triggered event: " + event.getEvent());

        if ("SearchTextChangedNotification".equals(event.getEvent())) {
            // The main screen and the chooser post the same event; only the screen in front
            // takes it.
            if (isResumed()) {
                // The data is used as the search text via toString; an empty string clears the
                // filter.
                mSearchText = event.getData().toString();
                reloadData();
            }
        } else if ("FriendListRefreshedNotification".equals(event.getEvent()) || "GroupListRefreshedNotification".equals(event.getEvent())) {
            // Refreshes reload even while paused, keeping the current mSearchText applied, so the
            // lists are current on return.
            reloadData();
        }
    }

    private void reloadData() {
        mFilteredContacts = getFilteredContacts();
        mFilteredGroups = getFilteredGroups();
        mLstFriendsAdapter.notifyDataSetChanged();
    }

    private boolean isMe(EPContact contact) {
        // equals is called on the stored account id, which must be set; a contact matches when its
        // key, the friend's account id, equals it.
        return PreferenceUtils.getAccountId(WelbeLiaApplication.getInsance()).equals(contact.getKey());
    }

    private String getContactName(EPContact contact) {
        // "Me" is also what search matching and sorting see for the own row.
        return isMe(contact) ? "Me" : contact.getDisplayName();
    }

    /**
     * An empty search matches everything; otherwise a word of the name must start with the text,
     * ignoring case.
     */
    private boolean matchesSearch(String name) {
        // Example: search "an" matches "Lena Anders" through "Anders" but not "Diana", since a
        // word must start with the text.
        if (TextUtils.isEmpty(mSearchText)) {
            return true;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Splitting on single spaces means runs of spaces give empty words, which only match an
        // empty search, handled above.
        for (String word : name.split(" ")) {
            if (word.toLowerCase().startsWith(mSearchText.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * "Me" first, then the others by name.
     */
    private List<EPContact> getFilteredContacts() {
        // The friend map is read afresh on every call, so a reload picks up whatever the main
        // activity holds now.
        MainActivity mainActivity = WelbeLiaApplication.getInsance().getMainActivity();

        List<EPContact> contacts = new ArrayList<>();
        for (EPContact contact : mainActivity.getFriendItems().values()) {
            if (matchesSearch(getContactName(contact))) {
                contacts.add(contact);
            }
        }

        // Example: Me, "bob" and "Anna" sort as Me, Anna, bob: the own row first, then
        // case-insensitive name order.
        Collections.sort(contacts, new Comparator<EPContact>() {
            @Override
            public int compare(EPContact contact1, EPContact contact2) {
                if (isMe(contact1) != isMe(contact2)) {
                    return isMe(contact1) ? -1 : 1;
                }
                return getContactName(contact1).compareToIgnoreCase(getContactName(contact2));
            }
        });

        return contacts;
    }

    private List<Group> getFilteredGroups() {
        MainActivity mainActivity = WelbeLiaApplication.getInsance().getMainActivity();

        List<Group> groups = new ArrayList<>();
        // Groups keep the main activity's order and are not sorted.
        for (Group group : mainActivity.getMainGroups()) {
            if (matchesSearch(group.getName())) {
                groups.add(group);
            }
        }
        return groups;
    }

    private void showProfile(EPContact contact) {
        Intent intent = new Intent(getActivity(), FriendActivity_.class);
        // The contact goes in as a Serializable extra keyed by its class name, with
        // ProfileType.Friend as the profile type.
        intent.putExtra(EPContact.class.getName(), contact);
        intent.putExtra(ProfileType.class.getName(), ProfileType.Friend);
        startActivity(intent);
    }

    private void showGroup(Group group) {
        Intent intent = new Intent(getActivity(), GroupActivity_.class);
        intent.putExtra(Group.class.getName(), group);
        startActivity(intent);
    }

    private void confirmAcceptFriend(final EPContact contact) {
        // Falls back to the key when there is no display name.
        String name = contact.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = contact.getKey();
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.friends_accept_title))
                .setMessage(getString(R.string.friends_accept_message, name))
                .setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // acceptFriend changes this contact, the same object held in
                        // mFilteredContacts, but does not notify the adapter itself.
                        acceptFriend(contact);
                    }
                })
                .setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Both Friends entries become FTFriend with the same friend date: this user's entry for the
     * friend and the friend's entry for this user, which keeps the invitation it was sent with.
     */
    private void acceptFriend(EPContact contact) {
        DatabaseReference dbRef = WelbeLiaApplication.getInsance().getDbRef();
        String currentAccountId = PreferenceUtils.getAccountId(getActivity());
        // One timestamp is shared by both entries.
        String friendDate = DateUtils.formatUtc(new Date());

        // Both fields are set; toAnyObject writes friendStatus's name under "status".
        contact.setFriendStatus(FriendStatus.FTFriend);
        contact.setStatus(FriendStatus.FTFriend.name());
        contact.setFriendDate(friendDate);
        // The whole entry at Users/<this account>/Friends/<friend key> is replaced by the updated
        // contact's map.
        dbRef.child("Users").child(currentAccountId).child("Friends").child(contact.getKey()).setValue(contact.toAnyObject());

        // Only account id, status, invitation fields and date are set on the reciprocal entry; the
        // map carries null for names, phone number and the rest.
        EPContact me = new EPContact();
        me.setAccountId(currentAccountId);
        me.setFriendStatus(FriendStatus.FTFriend);
        me.setStatus(FriendStatus.FTFriend.name());
        me.setInvitationKey(contact.getInvitationKey());
        me.setInvitationZone(contact.getInvitationZone());
        me.setFriendDate(friendDate);
        // Written into the friend's own Friends list, keyed by this user's account id.
        dbRef.child("Users").child(contact.getKey()).child("Friends").child(currentAccountId).setValue(me.toAnyObject());
    }

    /**
     * Shows the friends or the groups, whichever tab is active.
     */
    public class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // Follows the active tab, so switching tabs needs only notifyDataSetChanged.
            return mFriendTabActive ? mFilteredContacts.size() : mFilteredGroups.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the contact or group; the click handler reads the lists
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_friend, null);
            }

            TextView lblName = (TextView) convertView.findViewById(R.id.lblName);
            TextView lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
            View panStatus = convertView.findViewById(R.id.panStatus);

            // Recycled rows may carry the "Me" row's tint and italics.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            lblName.setTypeface(Typeface.create(lblName.getTypeface(), Typeface.NORMAL));

            if (mFriendTabActive) {
                EPContact contact = mFilteredContacts.get(position);
                lblName.setText(getContactName(contact));
                // The status panel is hidden for accepted friends; a null status shows it with the
                // "sent" text, like FTSent.
                panStatus.setVisibility(contact.getFriendStatus() == FriendStatus.FTFriend ? View.GONE : View.VISIBLE);

                if (contact.getFriendStatus() == FriendStatus.FTReceived) {
                    lblStatus.setText(getString(R.string.friends_status_received));
                } else {
                    lblStatus.setText(getString(R.string.friends_status_sent));
                }

                if (isMe(contact)) {
                    final View finalConvertView = convertView;
                    // take(1) ends the subscription after the current accent colour, so a later
                    // theme change does not re-tint the row until it is drawn again.
                    Aesthetic.get().colorAccent().take(1).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(@NonNull Integer color) throws Exception {
                            // About 10% of the accent colour.
                            finalConvertView.setBackgroundColor(ColorUtils.setAlphaComponent(color, 26));
                        }
                    });
                    lblName.setTypeface(Typeface.create(lblName.getTypeface(), Typeface.ITALIC));
                }
            } else {
                Group group = mFilteredGroups.get(position);
                // Group rows always show the panel, which holds the member count.
                panStatus.setVisibility(View.VISIBLE);
                lblName.setText(group.getName());
                // A null members list counts as 0.
                lblStatus.setText(getString(R.string.friends_group_members_format, group.getMembers() != null ? group.getMembers().size() : 0));
            }

            return convertView;
        }
    }

    /**
     * Implemented by the host that uses this fragment as a chooser (select mode).
     */
    public interface OnFragmentInteractionListener {
        void onReceiverSelected(Receiver receiver);
    }
}
