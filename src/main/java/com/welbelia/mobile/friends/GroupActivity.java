/*
 * Shows the members of one group as a swipeable list and lets the user rename the group, add a
 * friend, send a reminder, or remove a member. The Group comes in through the launching intent.
 * Its member keys are refreshed from the groups held by the main activity and turned into contacts
 * through that activity's friend map, with the current account shown as a made-up "Me" contact.
 * The list in mFilteredContacts is shared by the adapter, the item click listener and the swipe
 * menu listener, which all index into it by position. Renames and removals write straight under
 * Users/<account>/Groups/<group key> in the Firebase database, and a
 * GroupListRefreshedNotification event received between onCreate and onDestroy rebuilds the list.
 */
package com.welbelia.mobile.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.afollestad.aesthetic.AestheticActivity;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.firebase.database.DatabaseReference;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.FriendStatus;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.ProfileType;
import com.welbelia.mobile.reminders.AddReminderActivity_;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@EActivity(R.layout.activity_group)
public class GroupActivity extends AestheticActivity {

    private static final String TAG = GroupActivity.class.getSimpleName();

    @ViewById(R.id.lstFriends)
    protected SwipeMenuListView mLstFriends;

    /**
     * Reads rows from mFilteredContacts in the outer class, so it needs no data of its own.
     */
    private EfficientAdapter mLstFriendsAdapter;
    /**
     * Backs every row, and row positions map one to one onto it; replace it only together with
     * notifyDataSetChanged so the list and its listeners see the same data.
     */
    private List<EPContact> mFilteredContacts;
    /**
     * Taken from the intent; getFilteredContacts overwrites its members with the main activity's
     * copy, and leaveGroup starts from those members.
     */
    private Group mGroup;
    private boolean mViewInited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvent is only delivered during the
        // activity's lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @AfterViews
    protected void initViews() {
        if (!mViewInited) {
            mViewInited = true;

            // The launching intent must carry a Group under its class name, because the title line
            // and later methods read mGroup without a check.
            mGroup = (Group) getIntent().getSerializableExtra(Group.class.getName());

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mGroup.getName());

            // The empty view is added to the list's parent so it fills the same area; setEmptyView
            // then shows it whenever getCount returns 0.
            View emptyView = getLayoutInflater().inflate(R.layout.view_no_friends, null);
            ((ViewGroup) mLstFriends.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLstFriends.setEmptyView(emptyView);
            mLstFriends.setCacheColorHint(Color.TRANSPARENT);

            // Built before the adapter is attached, so the first layout pass already sees the
            // members.
            mFilteredContacts = getFilteredContacts();

            mLstFriendsAdapter = new EfficientAdapter(getLayoutInflater());
            mLstFriends.setAdapter(mLstFriendsAdapter);

            mLstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "onItemClick position: " + position);

                    // Positions come straight from the adapter, so they index mFilteredContacts
                    // directly.
                    EPContact contact = mFilteredContacts.get(position);
                    showProfile(contact);
                }
            });

            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    // The view type comes from EfficientAdapter.getItemViewType: 0 for the current
                    // account's row, 1 for any other. Each type therefore gets its own menu
                    // layout.
                    switch (menu.getViewType()) {
                        case 0:
                            createMeMenu(menu);
                            break;

                        case 1:
                            createFriendMenu(menu);
                            break;
                    }
                }
            };

            mLstFriends.setMenuCreator(creator);
            mLstFriends.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    Log.d(TAG, "menu clicked at position: " + position + ", index: " + index);

                    final EPContact contact = mFilteredContacts.get(position);
                    if (contact != null) {
                        String currentAccountId = PreferenceUtils.getAccountId(GroupActivity.this);

                        // The own row has a single menu item, so any click sends a reminder. For
                        // other rows, index 0 is the reminder and index 1 is removal, matching the
                        // order the items are added in createFriendMenu.
                        if (contact.getKey().equals(currentAccountId)) {
                            sendReminder(contact);
                        } else {
                            if (index == 0) {
                                sendReminder(contact);
                            } else {
                                confirmLeaveGroup(contact);
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both titles are recoloured with a span over the full text, so they show
        // text_color_primary whatever colour the theme gives menu text.
        getMenuInflater().inflate(R.menu.menu_group, menu);

        MenuItem rename = menu.findItem(R.id.action_rename_group);
        SpannableString ssRename = new SpannableString(rename.getTitle().toString());
        ssRename.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_primary)), 0, ssRename.length(), 0);
        rename.setTitle(ssRename);

        MenuItem addFriend = menu.findItem(R.id.action_add_friend);
        SpannableString ssAddFriend = new SpannableString(addFriend.getTitle().toString());
        ssAddFriend.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_primary)), 0, ssAddFriend.length(), 0);
        addFriend.setTitle(ssAddFriend);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only Home returns here. Rename and add friend break and still go on to the
            // superclass call.
            case android.R.id.home:
                super.onBackPressed();
                return true;

            case R.id.action_rename_group:
                confirmRenameGroup();
                break;

            case R.id.action_add_friend:
                addFriend();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(final EventBusEvent event) {
        Log.d(TAG, "onEvent triggered event: " + event.getEvent());

        // Other event names are ignored. The list is rebuilt from the main activity's current
        // data, which also refreshes mGroup's members.
        if ("GroupListRefreshedNotification".equals(event.getEvent())) {
            mFilteredContacts = getFilteredContacts();
            mLstFriendsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The own row offers only the reminder item, because a user cannot remove themselves here.
     */
    private void createMeMenu(SwipeMenu menu) {
        SwipeMenuItem sendReminder = new SwipeMenuItem(this);
        sendReminder.setBackground(new ColorDrawable(getResources().getColor(R.color.send_button_background)));
        sendReminder.setWidth(getResources().getDimensionPixelSize(R.dimen.width_list_button));
        sendReminder.setIcon(R.drawable.send_reminder);
        menu.addMenuItem(sendReminder);
    }

    /**
     * The order of addMenuItem calls sets the click index: send reminder is 0 and remove is 1, and
     * the click listener relies on this.
     */
    private void createFriendMenu(SwipeMenu menu) {
        SwipeMenuItem sendReminder = new SwipeMenuItem(this);
        sendReminder.setBackground(new ColorDrawable(getResources().getColor(R.color.send_button_background)));
        sendReminder.setWidth(getResources().getDimensionPixelSize(R.dimen.width_list_button));
        sendReminder.setIcon(R.drawable.send_reminder);
        menu.addMenuItem(sendReminder);

        SwipeMenuItem remove = new SwipeMenuItem(this);
        remove.setBackground(new ColorDrawable(getResources().getColor(R.color.decline_button_background)));
        remove.setWidth(getResources().getDimensionPixelSize(R.dimen.width_list_button));
        remove.setIcon(R.drawable.remove_friend);
        menu.addMenuItem(remove);
    }

    private void renameGroup(String name) {
        Log.d(TAG, "change group name");

        // A null or empty name leaves the database and the title unchanged; the text is not
        // trimmed, so a name of only spaces still passes.
        if (!TextUtils.isEmpty(name)) {
            String currentAccountId = PreferenceUtils.getAccountId(this);

            // setValue runs asynchronously, and the toolbar title changes at once without waiting
            // for the write to succeed.
            DatabaseReference thierItemsRef = ((WelbeLiaApplication) getApplication()).getDbRef().child("Users").child(currentAccountId).child("Groups").child(mGroup.getKey()).child("name");
            thierItemsRef.setValue(name);

            getSupportActionBar().setTitle(name);
        }
    }

    private void confirmRenameGroup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        // take(1) reads the current accent colour once to tint the field's underline; a later
        // theme change does not retint an open dialog.
        Aesthetic.get().colorAccent().take(1).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(@NonNull Integer newColor) throws Exception {
                DrawableCompat.setTint(input.getBackground(), newColor);
            }
        });
        // Capitalises each word and gives the keyboard a name-style text field.
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        input.setHint("Enter new name");

        LinearLayout container = new LinearLayout(this);
        int w = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        int h = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        container.setPadding(w, h, w, h);
        container.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        alert.setView(container);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "here's you entered: " + input.getText().toString());
                // The raw text is passed on, and renameGroup decides whether it is written.
                renameGroup(input.getText().toString());
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    private void addFriend() {
        Log.d(TAG, "add friend");

        Intent i = new Intent(this, AddGroupFriendActivity_.class);
        // Passes the group under the same key this activity reads it from.
        i.putExtra(Group.class.getName(), mGroup);
        startActivity(i);
    }

    private void showProfile(EPContact contact) {
        if (contact != null) {
            // ProfileType.GroupFriend and the group are passed so the profile screen can show this
            // contact in the context of this group.
            Intent i = new Intent(this, FriendActivity_.class);
            i.putExtra(Group.class.getName(), mGroup);
            i.putExtra(EPContact.class.getName(), contact);
            i.putExtra(ProfileType.class.getName(), ProfileType.GroupFriend);
            startActivity(i);
        }
    }

    private void sendReminder(EPContact contact) {
        Intent i = new Intent(this, AddReminderActivity_.class);
        i.putExtra(NewReminderType.class.getName(), NewReminderType.sendToFriend);
        i.putExtra(EPContact.class.getName(), contact);
        startActivity(i);
    }

    private void confirmLeaveGroup(final EPContact contact) {
        // Only OK goes on to leaveGroup; Cancel just logs and the dialog closes.
        new android.app.AlertDialog.Builder(this).setTitle("Confirmation").setMessage("Do you want to remove this friend??")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "OK clicked");
                        leaveGroup(contact);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "Cancel clicked");
            }
        }).create().show();
    }

    /**
     * Writes the full members list, made of the group's member keys except the removed one (shown
     * or not), over the stored list in one setValue. The local list is replaced at once, without
     * waiting for the database write.
     */
    private void leaveGroup(EPContact friend) {
        List<EPContact> contacts = new ArrayList<>();
        List<String> members = new ArrayList<>(mGroup.getMembers());
        // removeAll with a singleton drops every copy of the key, so members [a, b, a] with a
        // removed become [b].
        members.removeAll(Collections.singleton(friend.getKey()));
        // The shown list is filtered on its own and keeps its sorted order, so the rows update
        // without a rebuild.
        for (EPContact contact : mFilteredContacts) {
            if (!contact.getKey().equals(friend.getKey())) {
                contacts.add(contact);
            }
        }

        String currentAccountId = PreferenceUtils.getAccountId(this);

        DatabaseReference thierItemsRef = ((WelbeLiaApplication) getApplication()).getDbRef().child("Users").child(currentAccountId).child("Groups").child(mGroup.getKey()).child("members");
        thierItemsRef.setValue(members);

        mFilteredContacts = contacts;
        mLstFriendsAdapter.notifyDataSetChanged();

        String displayName = friend.getDisplayName();
        // Falls back to the contact's key when there is no display name, so the message never
        // shows an empty name.
        if (TextUtils.isEmpty(displayName)) {
            displayName = friend.getKey();
        }

        String message = String.format("%s was removed from %s", displayName, mGroup.getName());
        showToast(message);
    }

    /**
     * Finds the group in the main activity's list that has mGroup's key and copies its members
     * into mGroup. Each member key then becomes a contact: the current account becomes a made-up
     * "Me" contact marked as a trusted friend, and any other key is looked up in the friend map
     * and skipped when absent. If no group matches, mGroup keeps its members and the result is
     * empty.
     */
    private List<EPContact> getFilteredContacts() {
        Map<String, EPContact> friendItems = ((WelbeLiaApplication) getApplication()).getMainActivity().getFriendItems();
        String currentAccountId = PreferenceUtils.getAccountId(this);

        List<EPContact> contacts = new ArrayList<>();
        for (Group group : ((WelbeLiaApplication) getApplication()).getMainActivity().getMainGroups()) {
            if (group.getKey().equals(mGroup.getKey())) {
                mGroup.setMembers(group.getMembers());

                if (group.getMembers() != null) {
                    for (String member : group.getMembers()) {
                        // The own account is built here because it never appears in the friend
                        // map; getItemViewType later spots it by its key.
                        if (currentAccountId.equals(member)) {
                            EPContact myContact = new EPContact();
                            myContact.setAccountId(currentAccountId);
                            myContact.setLastName("Me");
                            myContact.setKey(currentAccountId);
                            myContact.setTrusted(true);
                            myContact.setFriendStatus(FriendStatus.FTFriend);
                            myContact.setStatus(FriendStatus.FTFriend.name());
                            contacts.add(myContact);
                            continue;
                        }

                        EPContact contact = friendItems.get(member);
                        if (contact != null) {
                            contacts.add(contact);
                        }
                    }
                }
                // Only the first group with a matching key is used.
                break;
            }
        }

        // Sorted by key in ascending order, so the "Me" row sits wherever the account key falls;
        // for keys "k2", "k1" the result is k1 then k2. A pair with a null contact compares as
        // equal.
        Collections.sort(contacts, new Comparator<EPContact>() {
            @Override
            public int compare(final EPContact contact1, final EPContact contact2) {
                if (contact1 != null && contact2 != null) {
                    return contact1.getKey().compareTo(contact2.getKey());
                } else
                    return 0;
            }
        });

        return contacts;
    }

    @UiThread
    protected void showToast(String message) {
        UIUtils.showToast(this, message);
    }

    public class EfficientAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public EfficientAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // Returns 0 until initViews fills the list, so the list can be attached or laid out
            // early.
            return mFilteredContacts != null ? mFilteredContacts.size() : 0;
        }

        /**
         * Returns the position rather than the contact, so callers read mFilteredContacts
         * themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads the account id from preferences on every call. Both the swipe menu and getView
            // pick their layout from this value.
            EPContact contact = mFilteredContacts.get(position);
            String accountId = PreferenceUtils.getAccountId(GroupActivity.this);
            return contact != null && contact.getKey().equals(accountId) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            // Two types make the list reuse convertViews only within a type, so each row gets the
            // matching swipe menu.
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final int itemViewType = getItemViewType(position);
            if (convertView == null) {
                // Inflated without a parent, so the layout's root layout params are not taken from
                // the list.
                convertView = mInflater.inflate(R.layout.row_friend, null);
            }

            final TextView lblName = (TextView) convertView.findViewById(R.id.lblName);
            final LinearLayout panStatus = (LinearLayout) convertView.findViewById(R.id.panStatus);
            final ImageView imgType = (ImageView) convertView.findViewById(R.id.imgType);
            // The type icon is hidden on every row.
            imgType.setVisibility(View.GONE);

            final EPContact contact = mFilteredContacts.get(position);
            if (itemViewType == 0) {
                final View finalConvertView = convertView;
                Aesthetic.get().colorAccent().take(1).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer newColor) throws Exception {
                        // Alpha 26 of 255 is about 10% opacity, so an accent of 0xFF2196F3 becomes
                        // the background 0x1A2196F3.
                        int alphaColor = ColorUtils.setAlphaComponent(newColor, 26);
                        finalConvertView.setBackgroundColor(alphaColor);
                    }
                });

                lblName.setText("Me");
                // Italic is added to the current typeface and never reset. Because views are
                // reused only within a type, friend rows do not pick it up.
                lblName.setTypeface(lblName.getTypeface(), Typeface.ITALIC);
                panStatus.setVisibility(View.GONE);
            } else {
                // Reset explicitly because a reused row keeps the background it had before.
                convertView.setBackgroundColor(Color.TRANSPARENT);

                if (contact != null) {
                    lblName.setText(contact.getDisplayName());
                    // The status panel is hidden only for confirmed friends and shown for any
                    // other status, as well as for a null contact.
                    if (contact.getFriendStatus() == FriendStatus.FTFriend) {
                        panStatus.setVisibility(View.GONE);
                    } else {
                        panStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    lblName.setText("Unknown");
                    panStatus.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }
}
