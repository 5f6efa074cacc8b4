/*
 * Runs the app's main screen: four bottom tabs, each showing one fragment, plus the shared friend,
 * group and reminder data that those fragments read. onCreate either applies the saved theme on
 * the first theming run and stops there, or builds the tabs and calls fetch. fetch attaches the
 * friends and groups listeners. Each friends update refills the contact maps, sets the friends
 * badge and then starts fetchReminders, which refills the sent, received and history lists and
 * writes status flags back to the database. Adding a friend goes from the menu through the contact
 * picker to addFriend, which either invites a registered user or offers an SMS-type invitation.
 * Permission requests use codes 1 to 3, and onRequestPermissionsResult resumes each one.
 */
package com.welbelia.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.afollestad.aesthetic.AestheticActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.welbelia.mobile.about.AboutFragment;
import com.welbelia.mobile.friends.AddGroupActivity_;
import com.welbelia.mobile.friends.FriendsFragment;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.FriendStatus;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.model.Invitation;
import com.welbelia.mobile.model.InvitationType;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.ReminderStatus;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.reminders.AddReminderActivity_;
import com.welbelia.mobile.reminders.ReminderArchiveListActivity;
import com.welbelia.mobile.reminders.RemindersFragment;
import com.welbelia.mobile.settings.SettingsFragment;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.ImageUtils;
import com.welbelia.mobile.util.NetworkUtils;
import com.welbelia.mobile.util.PhoneNumberUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.ResourceUtils;
import com.welbelia.mobile.util.UIUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Hosts the four bottom tabs and keeps the friend, group and reminder collections that the tab
 * fragments read through the getters below. Firebase value listeners attached in fetch() and
 * fetchReminders() refill each collection; onDestroy detaches them.
 */
public class MainActivity extends AestheticActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the contact picker, checked in onActivityResult. It shares the value 1 with
     * the SMS permission request, but they cannot clash because permission results arrive through
     * onRequestPermissionsResult, a separate callback.
     */
    private static final int RESULT_PICK_CONTACT =1;
    /**
     * Filled once by initView in a fixed order, so a list index is also a tab position from 0 to
     * 3. setTabSelection, resetTabBtn and the colour subscriber all index into it.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    private FragmentManager mFragmentManager;
    /**
     * Chooses which menu onPrepareOptionsMenu inflates and which tab the primary-colour subscriber
     * tints.
     */
    private int mSelectedTabIndex = 0;
    private LinearLayout mPanTabBottom0;
    private LinearLayout mPanTabBottom1;
    private LinearLayout mPanTabBottom2;
    private LinearLayout mPanTabBottom3;
    /**
     * The SMS arguments waiting while the SEND_SMS permission is requested with code 1. They are
     * read back when that request's result arrives.
     */
    private String mDisplayNameToSend;
    private String mPhoneNumberToSend;
    private String mMessageToSend;
    /**
     * Keyed by each Friends child key, plus a synthetic entry for the current user under "0". The
     * same instance is cleared and refilled on every friends snapshot, so getFriendItems callers
     * always hold the live map.
     */
    private Map<String, EPContact> mFriendItems;
    /**
     * The subset of friend entries whose trusted flag is set. The received-reminders listener
     * checks it to decide whether a reminder is accepted automatically.
     */
    private Map<String, EPContact> mTrustedItems;
    /**
     * Like the reminder lists below, created once in onCreate and then cleared and refilled in
     * place by its listener, never replaced.
     */
    private List<Group> mMainGroups;
    /**
     * Starts true. It decides whether the add action opens the contact picker or the add-group
     * screen, and fragments change it through setFriendTabActive.
     */
    private boolean mFriendTabActive = true;
    private List<TimedReminder> mSentItems;
    private List<TimedReminder> mReceivedItems;
    private List<TimedReminder> mHistoryItems;
    private List<TimedReminder> mAllReceivedItems;
    /**
     * The three loaded flags turn true after the first snapshot of their data arrives. No shown
     * code sets them back to false.
     */
    private boolean mRemindersLoaded;
    private boolean mGroupsLoaded;
    private boolean mFriendsLoaded;
    private MenuItem mSearchItem;
    /**
     * mDbRef is the application's root reference. mCurrDbRef points at Users/<accountId> and is
     * the parent of this user's Friends and Groups.
     */
    private DatabaseReference mDbRef;
    private DatabaseReference mCurrDbRef;
    /**
     * The long-lived primary-colour subscription, disposed in onDestroy.
     */
    private Disposable mColorPrimarySub;
    /**
     * The listener and query handles are kept only so that onDestroy and removeReminderListeners
     * can detach exactly what was attached.
     */
    private ValueEventListener mFriendsListener;
    private ValueEventListener mGroupsListener;
    private Query mSentRemindersQuery;
    private ValueEventListener mSentRemindersListener;
    private Query mReceivedRemindersQuery;
    private ValueEventListener mReceivedRemindersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On the first theming run only the theme is applied. No toolbar, tabs, collections or
        // listeners are set up, so mCurrDbRef and mColorPrimarySub stay null, and onDestroy checks
        // for that.
        if(Aesthetic.isFirstTime()) {
            UIUtils.applyTheme(this, WelbeLiaApplication.getInsance().getSelectedTheme());
        }
        else {
            // Set up Main ActionBar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ((WelbeLiaApplication) getApplication()).setMainActivity(this);
            mDbRef = ((WelbeLiaApplication) getApplication()).getDbRef();
            String accountId = PreferenceUtils.getAccountId(this);
            // Every per-user path used later hangs off this reference, so the account id must
            // already be stored in preferences.
            mCurrDbRef = mDbRef.child("Users").child(accountId);

            // The collections must exist before fetch attaches listeners, because the listeners
            // call clear on them straight away.
            mFriendItems = new ConcurrentHashMap<>();
            mTrustedItems = new ConcurrentHashMap<>();
            mMainGroups = new CopyOnWriteArrayList<>();
            mSentItems = new CopyOnWriteArrayList<>();
            mReceivedItems = new CopyOnWriteArrayList<>();
            mHistoryItems = new CopyOnWriteArrayList<>();
            mAllReceivedItems = new CopyOnWriteArrayList<>();

            // initView must run before setTabSelection, which indexes mFragments and the four tab
            // panels.
            initView();

            // The fragment manager has to be assigned before setTabSelection starts its first
            // transaction.
            mFragmentManager = getSupportFragmentManager();
            // emulate first fragment
            setTabSelection(0);

            fetch();

            // Runs on every primary-colour emission and retints only the selected tab's icon and
            // label. The other tabs keep the inactive look that resetTabBtn gave them.
            mColorPrimarySub = Aesthetic.get()
                    .colorPrimary()
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(@NonNull Integer color) throws Exception {
                    // The tab's resource key is looked up by the fragment's simple class name, for
                    // example "resource_key_" + "SettingsFragment". The value k found there names
                    // the icon drawable "k_normal".
                    String resourceKey = ResourceUtils.getString(MainActivity.this,
                            "resource_key_" + mFragments.get(mSelectedTabIndex).getClass().getSimpleName());

                    // mutate gives this drawable its own state, so tinting it does not spread to
                    // other drawables loaded from the same resource.
                    Drawable originalDrawable = ResourceUtils.getDrawable(MainActivity.this, resourceKey + "_normal").mutate();

                    ImageButton imageButton;
                    TextView textView;
                    // The default branch handles position 0 and any value outside 1 to 3.
                    switch (mSelectedTabIndex) {
                        case 1:
                            imageButton = (ImageButton) mPanTabBottom1.findViewById(R.id.btnTabBottom1);
                            textView = (TextView) mPanTabBottom1.findViewById(R.id.lblTabBottom1);
                            break;
                        case 2:
                            imageButton = (ImageButton) mPanTabBottom2.findViewById(R.id.btnTabBottom2);
                            textView = (TextView) mPanTabBottom2.findViewById(R.id.lblTabBottom2);
                            break;
                        case 3:
                            imageButton = (ImageButton) mPanTabBottom3.findViewById(R.id.btnTabBottom3);
                            textView = (TextView) mPanTabBottom3.findViewById(R.id.lblTabBottom3);
                            break;
                        default:
                            imageButton = (ImageButton) mPanTabBottom0.findViewById(R.id.btnTabBottom0);
                            textView = (TextView) mPanTabBottom0.findViewById(R.id.lblTabBottom0);
                            break;
                    }

                    Drawable drawable =  ImageUtils.tintDrawable(originalDrawable, color);

                    if (imageButton != null) {
                        imageButton.setImageDrawable(drawable);
                    }

                    if (textView != null) {
                        textView.setTextColor(color);
                    }
                        }
                    });
        }

        // Let's checking connection state from start
        NetworkUtils.checkConnection(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing stops the colour subscriber from touching this activity's views after it is
        // destroyed.
        if (mColorPrimarySub != null)
            mColorPrimarySub.dispose();
        // Detaching stops the friends and groups listeners from refilling this activity's
        // collections. The null check covers the first theming run, where no listeners were
        // attached.
        if (mCurrDbRef != null) {
            mCurrDbRef.child("Friends").removeEventListener(mFriendsListener);
            mCurrDbRef.child("Groups").removeEventListener(mGroupsListener);
        }
        removeReminderListeners();
    }

    /**
     * Returns true without inflating anything, because onPrepareOptionsMenu builds the menu each
     * time it is invalidated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean bRet = true;

        int id = item.getItemId();

        // Menu ids not handled here fall through to super, and its return value is passed back to
        // the caller.
        if (id == R.id.action_reminders) {
            Intent intent = new Intent(this, ReminderArchiveListActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.action_add_reminder) {
            Intent intent = new Intent(this, AddReminderActivity_.class);
            // The reminder type goes in under an extra keyed by the enum's class name, so
            // AddReminderActivity_ must read it with the same key.
            intent.putExtra(NewReminderType.class.getName(), NewReminderType.sendToFriend);
            startActivity(intent);
        }
        else if (id == R.id.action_add_friend) {
            addFriendOrGroup();
        }
        else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs again after every invalidateOptionsMenu, so clearing first
        // keeps items from piling up. Tab 3 has no case, so it ends with an empty menu.
        menu.clear();

        MenuInflater inflater = getMenuInflater();

        switch(mSelectedTabIndex) {
            case 0:
                inflater.inflate(R.menu.menu_reminders, menu);

                break;
            case 1:
                inflater.inflate(R.menu.menu_friends, menu);
                // The search view is set up only on the friends tab, the only tab whose menu is
                // expected to contain action_search.
                setupSearchView(menu);
                break;
            case 2:
                inflater.inflate(R.menu.menu_settings, menu);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Keeps the search item in mSearchItem so the focus listener can collapse it. Each text change
     * is broadcast on the EventBus for other components to filter on.
     */
    private void setupSearchView(Menu menu) {
        mSearchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundResource(R.drawable.texfield_searchview_holo_light);

        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(Color.WHITE);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search field and clears the query. Passing false
                // means the cleared query is not submitted.
                if (!hasFocus) {
                    MenuItemCompat.collapseActionView(mSearchItem);
                    searchView.setQuery("", false);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "search submitted text: " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "search changed text: " + newText);
                // The event name and the new text are posted on every keystroke, including the
                // empty string produced by clearing on focus loss.
                EventBus.getDefault().post(new EventBusEvent("SearchTextChangedNotification", newText));
                return false;
            }
        });
    }

    /**
     * With the friends tab active it picks a contact. Otherwise it opens the add-group screen.
     */
    private void addFriendOrGroup() {
        if (mFriendTabActive) {
            pickContact();
        }
        else {
            Intent intent = new Intent(this, AddGroupActivity_.class);
            startActivity(intent);
        }
    }

    private void pickContact() {
        // Runtime permissions are checked only above API 22, that is from API 23 on. Without
        // READ_CONTACTS, the code requests it with code 2 and returns. The picker is then launched
        // from onRequestPermissionsResult once permission is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS}, 2);
                return;
            }
        }

        // Picking from the phone-number table means the returned URI names a single number row,
        // which has both NUMBER and DISPLAY_NAME columns.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, RESULT_PICK_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is logged as a failed pick, whatever the request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_PICK_CONTACT:
                    contactPicked(data);
                    break;
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }

    /**
     * Reads the first row of the picked entry. Any exception, such as null data or an empty or
     * null cursor, is caught and printed, and then no friend is added.
     */
    private void contactPicked(Intent data) {
        try {
            Uri uri = data.getData();

            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            String phoneNumber = cursor.getString(phoneIndex);
            String displayName = cursor.getString(nameIndex);
            cursor.close();

            Log.d(TAG, "Contact Picked displayName: " + displayName + ", phone number: " + phoneNumber);

            // The raw number from the contact is passed on. addFriend turns it into an account id
            // using the stored country code.
            addFriend(displayName, phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK stores an SMS-type invitation. Cancel only dismisses the dialog and writes nothing.
     */
    private void confirmAddSmsInvitation(final String displayName, final String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This phone number is not activated for WelbeLia yet. Do you want send an invitation to " + phoneNumber + "?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addSmsInvitation(displayName, phoneNumber);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Builds the friend's account id from the phone number and the stored country code, then
     * pushes an Sms invitation. Unlike addFriend, no Friends entry is written on either side.
     */
    private void addSmsInvitation(final String displayName, final String phoneNumber) {
        String countryCode = PreferenceUtils.getPreference(this, "KCountryCode");
        String friendAccountId = PhoneNumberUtils.getAccountId(phoneNumber, countryCode);
        String currentAccountId = PreferenceUtils.getAccountId(this);
        int userZone = WelbeLiaApplication.getInsance().getUserZone();

        Invitation invitation = new Invitation(currentAccountId, friendAccountId, userZone);
        invitation.setInvitationType(InvitationType.Sms);

        // The invitation goes under the sender's own zone, because the other number has no zone
        // yet. push creates a new unique child each time, so repeating the action adds another
        // invitation.
        final DatabaseReference invitationRef = mDbRef.child("Invitations").child(String.valueOf(userZone)).push();

        // The write is not awaited. The toast below appears straight away, whether or not the
        // write succeeds.
        invitationRef.setValue(invitation.toAnyObject());

        String message = String.format("Sent invitation to %s", displayName);
        UIUtils.showToast(this, message);
    }

    /**
     * Shows an editable five-line message, prefilled with an invitation text and padded by the
     * activity margins. The text in the field when OK is pressed is the message that gets sent.
     */
    private void confirmSendSms(final String displayName, final String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setLines(5);
        input.setText("WelbeLia is awesome!  Join me on WelbeLia so I can remind you of important events.  Join now http://www.itune.com");
        input.setHint("Type message");

        LinearLayout container = new LinearLayout(this);
        int w = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        int h = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        container.setPadding(w, h, w, h);
        container.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(container);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "here's you entered: " + input.getText().toString());
                // here the app should send SMS!!!

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // On API 23 and later without SEND_SMS, the arguments are parked in fields and
                    // permission is requested with code 1. The permission result arrives later, by
                    // which time the three fields are already set.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.SEND_SMS}, 1);
                        mDisplayNameToSend = displayName;
                        mPhoneNumberToSend = phoneNumber;
                        mMessageToSend = input.getText().toString();
                    }
                    else
                        sendSms(displayName, phoneNumber, input.getText().toString());
                }
                else
                    sendSms(displayName, phoneNumber, input.getText().toString());

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Each request asks for a single permission, so only grantResults[0] is checked. An empty
     * array, as from a cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {

        // Code 1 is SEND_SMS from confirmSendSms. On a grant the parked name, number and message
        // are sent.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                sendSms(mDisplayNameToSend, mPhoneNumberToSend, mMessageToSend);

            } else {

                UIUtils.showToast(this, "No permissions to send sms.");

            }
        }
        else if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((WelbeLiaApplication) getApplication()).syncContacts();

                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(contactPickerIntent, RESULT_PICK_CONTACT);
            } else {

                UIUtils.showToast(this, "No permissions to obtain your local contacts.");

            }
        }
        else if (requestCode == 3) {

            // The flag is cleared before the result is checked. That way, even after a denial, a
            // later friends snapshot can ask again.
            WelbeLiaApplication.getInsance().setCheckingContactsPermission(false);

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((WelbeLiaApplication) getApplication()).syncContacts();
            } else {

                UIUtils.showToast(this, "No permissions to obtain your local contacts.");

            }
        }

        // super is called for every request code, including ones not handled above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sends one text message and tracks only the send result, because the delivery intent is null.
     * The receiver is registered before sending, so the sent broadcast cannot arrive before anyone
     * is listening.
     */
    private void sendSms(final String displayName, final String phoneNumber, String message) {
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";

        Intent sentIntent = new Intent(SENT_SMS_ACTION);

        // Request code 0 and flags 0 make every call share the same PendingIntent for this action.
        PendingIntent sendIntent = PendingIntent.getBroadcast(this, 0, sentIntent, 0);

        // A new receiver is registered on every call and unregisters itself on its broadcast. Only
        // a successful send records the friend; the listed error codes fall through with nothing
        // recorded and nothing shown.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterReceiver(this);
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Log.d(TAG, "sms sent");
                        addNonUserFriend(displayName, phoneNumber);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        break;
                }
            }
        }, new IntentFilter(SENT_SMS_ACTION));

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, message, sendIntent, null);
    }

    /**
     * Records the SMS recipient as a pending friend under the current user's Friends. Unlike
     * addFriend, no invitation key or zone is stored and nothing is written on the other side.
     */
    private void addNonUserFriend(final String displayName, final String phoneNumber){
        String countryCode = PreferenceUtils.getPreference(this, "KCountryCode");
        String friendAccountId = PhoneNumberUtils.getAccountId(phoneNumber, countryCode);
        EPContact friend = new EPContact();
        friend.setFriendStatus(FriendStatus.FTSent);
        friend.setAccountId(friendAccountId);

        final DatabaseReference itemsRef = mCurrDbRef.child("Friends").child(friend.getAccountId());
        itemsRef.setValue(friend.toAnyObject());

        String message = String.format("Sent invitation to %s", displayName);
        UIUtils.showToast(this, message);
    }

    /**
     * Checks whether the number belongs to a registered user by reading
     * Users/<friendId>/BasicInfo/phoneNumber once. If that value is a String, the friend's zone is
     * read and an invitation is written. Otherwise the SMS-invitation dialog is shown.
     */
    private void addFriend(final String displayName, final String phoneNumber) {
        String countryCode = PreferenceUtils.getPreference(this, "KCountryCode");
        final String friendAccountId = PhoneNumberUtils.getAccountId(phoneNumber, countryCode);

        //checking to see if this friend has joined WelbeLia already
        DatabaseReference findActivateRef = mDbRef.child("Users").child(friendAccountId).child("BasicInfo").child("phoneNumber");
        findActivateRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof String) {
                    //friend has joined Welbelia
                    final DatabaseReference zoneRef = mDbRef.child("Users").child(friendAccountId).child("Settings").child("zone");
                    zoneRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                // The zone is read through toString, so a stored number such as 3
                                // becomes "3" and then 3. If the zone node is missing, nothing is
                                // written and no toast is shown.
                                int zone = Integer.parseInt(dataSnapshot.getValue().toString());

                                String currentAccountId = PreferenceUtils.getAccountId(MainActivity.this);
                                Invitation invitation = new Invitation(currentAccountId, friendAccountId, zone);

                                // This invitation goes under the friend's zone, while
                                // addSmsInvitation uses the sender's zone. push generates its key
                                // locally, so the key can be copied into both friend entries
                                // before any write completes.
                                final DatabaseReference invitationRef = mDbRef.child("Invitations").child(String.valueOf(zone)).push();

                                invitationRef.setValue(invitation.toAnyObject());

                                EPContact friend = new EPContact();
                                friend.setFriendStatus(FriendStatus.FTSent);
                                friend.setAccountId(friendAccountId);
                                friend.setInvitationKey(invitationRef.getKey());
                                friend.setInvitationZone(zone);

                                // The current user's side marks the friend as FTSent and links the
                                // invitation key and zone.
                                final DatabaseReference itemsRef = mCurrDbRef.child("Friends").child(friend.getAccountId());
                                itemsRef.setValue(friend.toAnyObject());

                                EPContact me = new EPContact();
                                me.setAccountId(currentAccountId);
                                me.setFriendStatus(FriendStatus.FTReceived);
                                me.setInvitationKey(invitationRef.getKey());
                                me.setInvitationZone(zone);

                                // A mirrored entry goes into the friend's own Friends list with
                                // status FTReceived. The friends listener counts that status for
                                // the badge. These three writes are separate setValue calls and
                                // none of them is awaited.
                                final DatabaseReference theirRef = mDbRef.child("Users").child(friend.getAccountId()).child("Friends").child(me.getAccountId());
                                theirRef.setValue(me.toAnyObject());

                                String message = String.format("Sent request to: %s", displayName);
                                UIUtils.showToast(MainActivity.this, message);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            UIUtils.showToast(MainActivity.this, String.format("Could not send request to: %s", displayName));
                        }
                    });
                }
                else {
                    confirmAddSmsInvitation(displayName, phoneNumber);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                UIUtils.showToast(MainActivity.this, String.format("Could not send request to: %s", displayName));
            }
        });
    }

    /**
     * Fragments are created fresh on each onCreate, and their list order fixes the tabs: 0
     * reminders, 1 friends, 2 settings, 3 about. They are added to the fragment manager only when
     * first selected.
     */
    private void initView() {
        Fragment tab01 = new RemindersFragment();
        mFragments.add(tab01);

        Fragment tab02 = new FriendsFragment();
        mFragments.add(tab02);

        Fragment tab03 = new SettingsFragment();
        mFragments.add(tab03);

        Fragment tab04 = new AboutFragment();
        mFragments.add(tab04);

        mPanTabBottom0 = (LinearLayout) findViewById(R.id.panTabBottom0);
        mPanTabBottom0.setOnClickListener(this);
        mPanTabBottom1 = (LinearLayout) findViewById(R.id.panTabBottom1);
        mPanTabBottom1.setOnClickListener(this);
        mPanTabBottom2 = (LinearLayout) findViewById(R.id.panTabBottom2);
        mPanTabBottom2.setOnClickListener(this);
        mPanTabBottom3 = (LinearLayout) findViewById(R.id.panTabBottom3);
        mPanTabBottom3.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each panel id maps to its tab position. Any other view is ignored.
        switch (view.getId()) {
            case R.id.panTabBottom0:
                setTabSelection(0);
                break;
            case R.id.panTabBottom1:
                setTabSelection(1);
                break;
            case R.id.panTabBottom2:
                setTabSelection(2);
                break;
            case R.id.panTabBottom3:
                setTabSelection(3);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here: store the index, rebuild the menu, reset every tab to inactive, hide all
     * fragments, then title, tint and show the chosen one. resetTabBtn has to run first, or it
     * would overwrite the selected tab's tint.
     */
    private void setTabSelection(int position) {
        mSelectedTabIndex = position;
        invalidateOptionsMenu();
        resetTabBtn();

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        hideFragments(transaction);

        // For example, position 1 gives FriendsFragment, so the string
        // "resource_key_FriendsFragment" is read. Its value k supplies the title string
        // "tab_title_k" and the drawable "k_normal".
        String resourceKey = ResourceUtils.getString(this, "resource_key_" + mFragments.get(position).getClass().getSimpleName());
        String title = ResourceUtils.getString(this, "tab_title_" + resourceKey);

        getSupportActionBar().setTitle(title);

        final Drawable originalDrawable = ResourceUtils.getDrawable(this, resourceKey + "_normal").mutate();

        ImageButton imageButton;
        TextView textView;
        switch (position) {
            case 1:
                imageButton = (ImageButton) mPanTabBottom1.findViewById(R.id.btnTabBottom1);
                textView = (TextView) mPanTabBottom1.findViewById(R.id.lblTabBottom1);
                break;
            case 2:
                imageButton = (ImageButton) mPanTabBottom2.findViewById(R.id.btnTabBottom2);
                textView = (TextView) mPanTabBottom2.findViewById(R.id.lblTabBottom2);
                break;
            case 3:
                imageButton = (ImageButton) mPanTabBottom3.findViewById(R.id.btnTabBottom3);
                textView = (TextView) mPanTabBottom3.findViewById(R.id.lblTabBottom3);
                break;
            default:
                imageButton = (ImageButton) mPanTabBottom0.findViewById(R.id.btnTabBottom0);
                textView = (TextView) mPanTabBottom0.findViewById(R.id.lblTabBottom0);
                break;
        }

        final ImageButton button = imageButton;
        final TextView view = textView;

        // take(1) tints once with the current primary colour and then completes. Later theme
        // changes are handled by the long-lived subscription created in onCreate.
        Aesthetic.get()
                .colorPrimary()
                .take(1)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull Integer color) throws Exception {
                        Drawable drawable =  ImageUtils.tintDrawable(originalDrawable, color);

                        if (button != null) {
                            button.setImageDrawable(drawable);
                        }

                        if (view != null) {
                            view.setTextColor(color);
                        }
                    }
                });

        Fragment fragment = mFragments.get(position);
        // The simple class name serves as the fragment tag. A fragment is added only if no
        // fragment with its tag exists, so later selections only toggle visibility.
        if (mFragmentManager.findFragmentByTag(fragment.getClass().getSimpleName()) == null) {
            transaction.add(R.id.panContent, fragment, fragment.getClass().getSimpleName());
        }

        transaction.show(fragment);
        // commitAllowingStateLoss lets this commit happen even after the state has been saved, at
        // the cost that the change may not be restored with that state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides all four fragments in the caller's transaction. The caller then shows just the
     * selected one.
     */
    private void hideFragments(FragmentTransaction transaction) {
        for (Fragment fragment : mFragments) {
            // hide all fragment
            transaction.hide(fragment);
        }
    }

    /**
     * Sets every tab's title and gives every label the inactive text colour. Only the tab 0 icon
     * is mutated and tinted here. Icons 1 to 3 are set from their untinted resources.
     */
    protected void resetTabBtn() {

        int color = getResources().getColor(R.color.inactive_menu_item_text);

        String resourceKey0 = ResourceUtils.getString(this, "resource_key_" + mFragments.get(0).getClass().getSimpleName());
        Drawable drawable0 =  ResourceUtils.getDrawable(this, resourceKey0 + "_normal").mutate();
        drawable0 = ImageUtils.tintDrawable(drawable0, color);
        String title0 = ResourceUtils.getString(this, "tab_title_" + resourceKey0);

        ((ImageButton) mPanTabBottom0.findViewById(R.id.btnTabBottom0)).setImageDrawable(drawable0);
        TextView lblTabBottom0 = (TextView) mPanTabBottom0.findViewById(R.id.lblTabBottom0);
        lblTabBottom0.setText(title0);
        lblTabBottom0.setTextColor(getResources().getColor(R.color.inactive_menu_item_text));

        String resourceKey1 = ResourceUtils.getString(this, "resource_key_" + mFragments.get(1).getClass().getSimpleName());
        Drawable drawable1 =  ResourceUtils.getDrawable(this, resourceKey1 + "_normal");
        String title1 = ResourceUtils.getString(this, "tab_title_" + resourceKey1);

        ((ImageButton) mPanTabBottom1.findViewById(R.id.btnTabBottom1)).setImageDrawable(drawable1);
        TextView lblTabBottom1 = (TextView) mPanTabBottom1.findViewById(R.id.lblTabBottom1);
        lblTabBottom1.setText(title1);
        lblTabBottom1.setTextColor(getResources().getColor(R.color.inactive_menu_item_text));

        String resourceKey2 = ResourceUtils.getString(this, "resource_key_" + mFragments.get(2).getClass().getSimpleName());
        Drawable drawable2 =  ResourceUtils.getDrawable(this, resourceKey2 + "_normal");
        String title2 = ResourceUtils.getString(this, "tab_title_" + resourceKey2);

        ((ImageButton) mPanTabBottom2.findViewById(R.id.btnTabBottom2)).setImageDrawable(drawable2);
        TextView lblTabBottom2 = (TextView) mPanTabBottom2.findViewById(R.id.lblTabBottom2);
        lblTabBottom2.setText(title2);
        lblTabBottom2.setTextColor(getResources().getColor(R.color.inactive_menu_item_text));

        String resourceKey3 = ResourceUtils.getString(this, "resource_key_" + mFragments.get(3).getClass().getSimpleName());
        Drawable drawable3 =  ResourceUtils.getDrawable(this, resourceKey3 + "_normal");
        String title3 = ResourceUtils.getString(this, "tab_title_" + resourceKey3);

        ((ImageButton) mPanTabBottom3.findViewById(R.id.btnTabBottom3)).setImageDrawable(drawable3);
        TextView lblTabBottom3 = (TextView) mPanTabBottom3.findViewById(R.id.lblTabBottom3);
        lblTabBottom3.setText(title3);
        lblTabBottom3.setTextColor(getResources().getColor(R.color.inactive_menu_item_text));
    }

    /**
     * Positions 0 to 2 pick their own badge, and any other value picks badge 3. A count of 2 shows
     * "2", while zero or below hides the badge with GONE, so it takes no space.
     */
    private void setBadge(int position, int count) {
        TextView lblBadge;

        switch (position) {
            case 0:
                lblBadge = (TextView) mPanTabBottom0.findViewById(R.id.lblBadge0);
                break;
            case 1:
                lblBadge = (TextView) mPanTabBottom1.findViewById(R.id.lblBadge1);
                break;
            case 2:
                lblBadge = (TextView) mPanTabBottom2.findViewById(R.id.lblBadge2);
                break;
            default:
                lblBadge = (TextView) mPanTabBottom3.findViewById(R.id.lblBadge3);
                break;
        }

        if (count > 0) {
            lblBadge.setText(count+"");
            lblBadge.setVisibility(View.VISIBLE);
        }
        else {
            lblBadge.setVisibility(View.GONE);
        }
    }

    private void fetchLocalStore() {
    }

    /**
     * Attaches two persistent listeners under Reminders/<userZone>, in place of the two attached
     * by the previous call. Both paths depend on the user zone, so fetch calls this only after the
     * zone settings task completes.
     */
    private void fetchReminders() {
        removeReminderListeners();
        final String currentAccountId = PreferenceUtils.getAccountId(this);

        // The zone is read at call time, so each refetch queries the zone the application holds
        // when the friends update triggers it.
        String userZone = Integer.toString(WelbeLiaApplication.getInsance().getUserZone());

        final String sentReminderPath = String.format("%s/%s/%s", "Reminders", userZone, "Sent");
        // The Sent node of the zone is filtered on the server to entries whose sender equals the
        // current account.
        Query itemsRefSingle = mDbRef.child(sentReminderPath).orderByChild("sender").equalTo(currentAccountId);

        mSentRemindersQuery = itemsRefSingle;
        mSentRemindersListener = itemsRefSingle.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange for sent items.");
                // Each snapshot rebuilds the list from scratch. Items flagged as deleted on the
                // sent side are skipped.
                mSentItems.clear();
                Map<String, Object> childrenToUpdate = new HashMap<>();
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    TimedReminder reminderItem = new TimedReminder(item);

                    if (!reminderItem.isSentDelete()) {
                        reminderItem.setKey(item.getKey());

                        mSentItems.add(reminderItem);

                        // set hasNotified
                        if (reminderItem.isRequiresConfirmation()
                                && reminderItem.isHasReceived() && !reminderItem.isHasNotified()
                                && reminderItem.getSender().equals(currentAccountId)
                                && (reminderItem.getStatus() == ReminderStatus.Declined
                                || reminderItem.getStatus() == ReminderStatus.CloudAccepted
                                || reminderItem.getStatus() == ReminderStatus.Accepted)) {

                            // The path is built from the root because updateChildren is called on
                            // mDbRef. Zone 5 and key k give "Reminders/5/Sent/k/hasNotified".
                            String child = String.format("%s/%s/%s", sentReminderPath, reminderItem.getKey(), "hasNotified");
                            childrenToUpdate.put(child, true);

                            Log.d(TAG, "setValue for key: " + reminderItem.getKey());
                        }
                    }
                }

                // Every pending flag goes out in one multi-path update. That write fires this
                // listener again, and the items then have hasNotified set, so they are not queued
                // a second time.
                if (!childrenToUpdate.isEmpty()) {
                    mDbRef.updateChildren(childrenToUpdate);
                    Log.d(TAG, "updateChildren for sent items");
                }

                // Posted after every snapshot, even when the list ends up empty.
                EventBus.getDefault().post(new EventBusEvent("SentReminderListRefreshedNotification"));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        final String receivedReminderPath = String.format("%s/%s/%s", "Reminders", userZone, "Received");
        // The Received node of the same zone is filtered on the server to entries whose receiver
        // equals the current account.
        Query itemsReceiverRefSingle = mDbRef.child(receivedReminderPath).orderByChild("receiver").equalTo(currentAccountId);
        mReceivedRemindersQuery = itemsReceiverRefSingle;
        mReceivedRemindersListener = itemsReceiverRefSingle.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // All three received lists are cleared together, so they always reflect the same
                // snapshot.
                mReceivedItems.clear();
                mHistoryItems.clear();
                mAllReceivedItems.clear();

                Map<String, Object> childrenToUpdate = new HashMap<>();
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    TimedReminder reminderItem = new TimedReminder(item);

                    // Built from the reminder's own sent zone, which can differ from the current
                    // user's zone, so updates to another sender's sent copy reach the right zone.
                    String itemSentReminderPath = String.format("%s/%s/%s", "Reminders", reminderItem.getSentReminderZone().toString(), "Sent");

                    // Items with Deleted status, or flagged as deleted on the received side, go
                    // into none of the three lists.
                    if (reminderItem.getStatus() != ReminderStatus.Deleted
                            && !reminderItem.isReceivedDelete()) {
                        reminderItem.setKey(item.getKey());

                        //creator of the reminder
                        //the reminder is from cloud
                        if (!reminderItem.isHasReceived()) {
                            // A reminder sent to oneself is accepted at once. Both copies are
                            // marked CloudAccepted and received, and the sent copy is updated only
                            // when its key is known.
                            if (reminderItem.getSender().equals(currentAccountId)) {
                                childrenToUpdate.put(String.format("%s/%s/%s", receivedReminderPath, reminderItem.getKey(), "status"), ReminderStatus.CloudAccepted.getValue());
                                childrenToUpdate.put(String.format("%s/%s/hasReceived", receivedReminderPath, reminderItem.getKey()), true);

                                //change status for sent box as well
                                if (!TextUtils.isEmpty(reminderItem.getSentReminderKey())) {
                                    childrenToUpdate.put(String.format("%s/%s/%s", sentReminderPath, reminderItem.getSentReminderKey(), "status"), ReminderStatus.CloudAccepted.getValue());
                                    childrenToUpdate.put(String.format("%s/%s/hasReceived", sentReminderPath, reminderItem.getSentReminderKey()), true);
                                }
                            }
                            else if (!reminderItem.getSender().equals(currentAccountId) && !reminderItem.isRequiresConfirmation()) {
                                // A reminder from a trusted sender that needs no confirmation is
                                // accepted automatically on both copies. Trust is judged against
                                // mTrustedItems as it stands when this snapshot arrives.
                                if (mTrustedItems.containsKey(reminderItem.getSender())) {
                                    childrenToUpdate.put(String.format("%s/%s/%s", receivedReminderPath, reminderItem.getKey(), "status"), ReminderStatus.CloudAccepted.getValue());
                                    childrenToUpdate.put(String.format("%s/%s/hasReceived", receivedReminderPath, reminderItem.getKey()), true);

                                    //change status for sent box as well
                                    if (!TextUtils.isEmpty(reminderItem.getSentReminderKey())) {
                                        childrenToUpdate.put(String.format("%s/%s/%s", itemSentReminderPath, reminderItem.getSentReminderKey(), "status"), ReminderStatus.CloudAccepted.getValue());
                                        childrenToUpdate.put(String.format("%s/%s/hasReceived", itemSentReminderPath, reminderItem.getSentReminderKey()), true);
                                    }
                                }
                                else {
                                    // From an untrusted sender, the reminder is only marked
                                    // received on both copies, and its status is left unchanged.
                                    childrenToUpdate.put(String.format("%s/%s/hasReceived", receivedReminderPath, reminderItem.getKey()), true);
                                    //change status for sent box as well
                                    if (!TextUtils.isEmpty(reminderItem.getSentReminderKey())) {
                                        childrenToUpdate.put(String.format("%s/%s/hasReceived", itemSentReminderPath, reminderItem.getSentReminderKey()), true);
                                    }
                                }
                            }
                            else if (!reminderItem.getSender().equals(currentAccountId) && reminderItem.isRequiresConfirmation()) {
                                // A reminder that needs confirmation is only marked received. The
                                // status is left for the receiver to set.
                                childrenToUpdate.put(String.format("%s/%s/hasReceived", receivedReminderPath, reminderItem.getKey()), true);
                                //change status for sent box as well
                                if (!TextUtils.isEmpty(reminderItem.getSentReminderKey())) {
                                    childrenToUpdate.put(String.format("%s/%s/hasReceived", itemSentReminderPath, reminderItem.getSentReminderKey()), true);
                                }
                            }
                        }

                        // Every item that survives the delete checks lands here, whichever of the
                        // two lists below it also joins.
                        mAllReceivedItems.add(reminderItem);

                        DateUtils.parseFullDate(reminderItem.getReminderDate());
                        if (reminderItem.getStatus() == ReminderStatus.Ignored
                                || reminderItem.getStatus() == ReminderStatus.Declined
                                || reminderItem.isMarkAsCompleted()
                                || reminderItem.isReminderDelete()) {

                            // Compares in seconds: the current time minus the reminder's timestamp
                            // against the retention value times 86400. With a retention of 7 the
                            // limit is 604800, so a reminder 3 days old (259200) is kept and one 8
                            // days old is dropped.
                            if (new Date().getTime()/1000 - reminderItem.getDateTimestamp() <= WelbeLiaApplication.getInsance().getHistoryRetention() * 24 * 3600) {
                                mHistoryItems.add(reminderItem);
                            }
                        } else {
                            // An item here with a nonzero reminderCancelled value joins neither
                            // the active nor the history list, but stays in mAllReceivedItems.
                            if (!reminderItem.isMarkAsCompleted() && !reminderItem.isReminderDelete() && reminderItem.getReminderCancelled() == 0) {
                                mReceivedItems.add(reminderItem);
                            }
                        }
                    }
                }

                if (!childrenToUpdate.isEmpty()) {
                    mDbRef.updateChildren(childrenToUpdate);
                    Log.d(TAG, "updateChildren for received items");
                }

                // Only the received listener sets this flag. The sent listener never touches it.
                mRemindersLoaded = true;

                EventBus.getDefault().post(new EventBusEvent("ReceivedReminderListRefreshedNotification"));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Detaches the two reminder listeners that fetchReminders attached last, if any.
     */
    private void removeReminderListeners() {
        // Both queries are assigned in the same fetchReminders call, so checking the sent query
        // covers the received one as well.
        if (mSentRemindersQuery != null) {
            mSentRemindersQuery.removeEventListener(mSentRemindersListener);
            mReceivedRemindersQuery.removeEventListener(mReceivedRemindersListener);
        }
    }

    private void fetch() {
        final String currentAccountId = PreferenceUtils.getAccountId(this);

        // A persistent listener on the current user's Friends. Each snapshot rebuilds both contact
        // maps.
        DatabaseReference itemsRefSingle = mCurrDbRef.child("Friends");

        mFriendsListener = itemsRefSingle.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mFriendItems.clear();
                mTrustedItems.clear();

                // A synthetic trusted FTFriend entry for the current user, with the last name
                // "Me", stored under the key "0".
                EPContact myContact = new EPContact();
                myContact.setAccountId(currentAccountId);
                myContact.setLastName("Me");
                myContact.setKey(currentAccountId);
                myContact.setTrusted(true);
                myContact.setStatus(FriendStatus.FTFriend.name());
                myContact.setFriendStatus(FriendStatus.FTFriend);

                mFriendItems.put("0", myContact);

                int receivedRequestCount = 0;
                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    EPContact aContact = new EPContact(item);
                    aContact.setKey(item.getKey());
                    // Contacts are keyed by their snapshot key, so a later snapshot replaces an
                    // entry rather than adding a duplicate.
                    mFriendItems.put(aContact.getKey(), aContact);

                    if (aContact.isTrusted())
                        mTrustedItems.put(aContact.getKey(), aContact);

                    if (aContact.getFriendStatus() == FriendStatus.FTReceived)
                        receivedRequestCount++;
                }

                // Drops any stored entry whose key is the user's own account id, so only the "0"
                // entry stands for the user. The badge count below has already included such an
                // entry if it was FTReceived.
                if (mFriendItems.containsKey(currentAccountId))
                    mFriendItems.remove(currentAccountId);

                // A size above 1 means at least one real friend besides the "0" entry. Contacts
                // are then synced, or READ_CONTACTS is requested first with code 3.
                if (mFriendItems.size() > 1) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            // Here this is the listener instance, so the lock is held on that
                            // object. The application-wide flag stops a second request while one
                            // is pending, and onRequestPermissionsResult clears it for code 3.
                            synchronized (this) {
                                if (!WelbeLiaApplication.getInsance().isCheckingContactsPermission()) {
                                    WelbeLiaApplication.getInsance().setCheckingContactsPermission(true);
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.READ_CONTACTS}, 3);
                                }
                            }
                        } else
                            WelbeLiaApplication.getInsance().syncContacts();
                    } else
                        WelbeLiaApplication.getInsance().syncContacts();
                }

                // The friends tab badge shows how many entries have status FTReceived. The "0"
                // entry is added outside the loop and is never counted.
                setBadge(1, receivedRequestCount);

                mFriendsLoaded = true;

                EventBus.getDefault().post(new EventBusEvent("FriendListRefreshedNotification"));

                // Reminders are fetched only once the zone settings task completes, whether or not
                // it succeeds, and only after the friends and trusted maps are filled. This runs
                // again on every friends update, but not once the screen is destroyed.
                WelbeLiaApplication.getInsance().getUserZoneSettings()
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(@android.support.annotation.NonNull Task task) {

                                if (!isDestroyed())
                                    fetchReminders();
                            }
                        });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "Failed to read value.", databaseError.toException());
            }
        });

        DatabaseReference itemsRefGroup = mCurrDbRef.child("Groups");

        // A persistent listener on the current user's Groups that rebuilds the list on each
        // snapshot. If a read is cancelled, the previous contents and the loaded flag stay as they
        // were.
        mGroupsListener = itemsRefGroup.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mMainGroups.clear();

                for (DataSnapshot item : dataSnapshot.getChildren()) {
                    Group group = new Group(item);
                    group.setKey(item.getKey());
                    mMainGroups.add(group);
                }

                mGroupsLoaded = true;
                EventBus.getDefault().post(new EventBusEvent("GroupListRefreshedNotification"));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns the live map rather than a copy. Because it is a ConcurrentHashMap, iterating it
     * while a snapshot refills it does not throw, but the caller may see a mix of old and new
     * entries.
     */
    public Map<String, EPContact> getFriendItems() {
        return mFriendItems;
    }

    public Map<String, EPContact> getTrustedItems() {
        return mTrustedItems;
    }

    public List<Group> getMainGroups() {
        return mMainGroups;
    }

    /**
     * Fragments set this to steer the add action between picking a contact and adding a group.
     */
    public boolean isFriendTabActive() {
        return mFriendTabActive;
    }

    public void setFriendTabActive(boolean friendTabActive) {
        this.mFriendTabActive = friendTabActive;
    }

    /**
     * Returns the live CopyOnWriteArrayList. An iterator over it sees the list as it was when the
     * iterator was created, even while a listener refills it.
     */
    public List<TimedReminder> getSentItems() {
        return mSentItems;
    }

    public List<TimedReminder> getReceivedItems() {
        return mReceivedItems;
    }

    /**
     * Holds received reminders that are Ignored, Declined, completed or deleted, limited to the
     * retention window.
     */
    public List<TimedReminder> gettHistoryItems() {
        return mHistoryItems;
    }

    /**
     * Holds every received reminder not removed by the delete checks, including cancelled ones
     * that are in neither other list.
     */
    public List<TimedReminder> getAllReceivedItems() { return mAllReceivedItems; }

    /**
     * True once the first received-reminders snapshot has been handled. It is never reset, so it
     * means "loaded at least once".
     */
    public boolean isRemindersLoaded() {
        return mRemindersLoaded;
    }

    public boolean isGroupsLoaded() {
        return mGroupsLoaded;
    }

    public boolean isFriendsLoaded() {
        return mFriendsLoaded;
    }
}
