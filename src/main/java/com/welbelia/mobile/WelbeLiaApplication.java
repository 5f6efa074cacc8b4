/*
 * Holds app-wide state for the signed-in account and keeps it in step with Firebase. On start it
 * takes database and storage root references, sets up the image picker and exposes itself through
 * a static instance. login signs in, or reuses an existing session, and then didLoginCompleted
 * fires one-shot reads of the profile, the avatar and each settings node under
 * Users/<accountId>/Settings. Those reads write into plain fields whenever their callbacks arrive.
 * The save methods push the fields back to the cloud, and most of them also to local preferences.
 * Zone assignment reads the last Zones entry and bumps its count, and syncContacts loads device
 * phone contacts into a concurrent map.
 */
package com.welbelia.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.imnjh.imagepicker.PickerConfig;
import com.imnjh.imagepicker.SImagePicker;
import com.welbelia.mobile.imageloader.FrescoImageLoader;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every account-scoped path is built from PreferenceUtils.getAccountId at call time, so the
 * account id must already be stored before login or any settings get or set call.
 */
public class WelbeLiaApplication extends MultiDexApplication {
    public static final String TAG = WelbeLiaApplication.class.getSimpleName();
    /**
     * Assigned in onCreate; getInsance returns null before the application object has been
     * created.
     */
    private static WelbeLiaApplication self;

    public DatabaseReference getDbRef() {
        return dbRef;
    }

    /**
     * Root database reference; null until acquireDbRef runs in onCreate, and every path-building
     * method below dereferences it without a check.
     */
    private DatabaseReference dbRef;

    public StorageReference getStorageRef() {
        return storageRef;
    }

    private StorageReference storageRef;

    //preferences control global properties
    private boolean notificationOn = false;
    private boolean localReminderOn = false;
    private boolean checkingContactsPermission;

    /**
     * Defaults in force until cloud reads arrive. When a cloud node is absent, the get callbacks
     * reset historyRetention to 90, urgentTimer to 15, notificationSound to Default and
     * currOutstandingRepeat to 0.
     */
    private int historyRetention = 90;
    private int urgentTimer = 15;
    private String notificationSound = "Default";
    private int currOutstandingRepeat = 0;
    /**
     * Zero or below means no zone assigned yet; setUserZoneSettings and allocateZoneToUser both
     * rely on that test.
     */
    private int userZone = 0;

    private UserInfo currentUserInfo;
    /**
     * Keyed by the country-code-plus-national-number string built in onQueryComplete, so two
     * device entries for the same number collapse to one. A concurrent map allows reads while the
     * query callback is filling it.
     */
    private Map<String, EPContact> localContactList;

    /**
     * Null until getThemeSettings runs; setThemeSettings persists whatever is held at that moment.
     */
    private String selectedTheme = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so getInsance is non-null from the start of onCreate
        // onward.
        self = this;

        // Both references must exist before login or any settings call, since those methods use
        // dbRef and storageRef directly.
        acquireDbRef();
        acquireStorageRef();

        currentUserInfo = new UserInfo();
        // An empty map means contacts are not loaded yet; syncContacts only queries in that state.
        localContactList = new ConcurrentHashMap<>();

        PickerConfig pickerConfig = new PickerConfig.Builder()
                .setAppContext(this)
                .setImageLoader(new FrescoImageLoader(this)) //use Fresco to load image
                .setToolbaseColor(getResources().getColor(R.color.colorPrimary))
                .build();
        // The picker is initialised once here with the app context, the Fresco loader and the
        // primary colour, before any screen opens it.
        SImagePicker.init(pickerConfig);
    }

    public static WelbeLiaApplication getInsance() {
        return self;
    }
    public void acquireDbRef() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        dbRef = database.getReference();
    }
    public void acquireStorageRef() {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();
    }
    public void login(Activity activity) {
        // Email and password are both derived from the stored account id, so the same id always
        // yields the same credentials.
        final String currentAccountId = PreferenceUtils.getAccountId(activity);
        String email = currentAccountId + "@accounts.example";
        String password = currentAccountId + "PASSWORD_SUFFIX_PLACEHOLDER";
        // An existing Firebase session skips sign-in and goes straight to loading the account's
        // data.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            didLoginCompleted(currentAccountId);
        } else {
            FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // onComplete fires on both success and failure, so the data loading in
                            // didLoginCompleted is attempted either way.
                            didLoginCompleted(currentAccountId);
                        }
                    });
        }
    }

    /**
     * Starts every post-login read. Each is an independent asynchronous single-value listener, so
     * this returns immediately and the fields change later, in whatever order the responses
     * arrive. Code reading settings right after login may still see the defaults.
     */
    private void didLoginCompleted(String currentAccountId) {

        DatabaseReference itemsRefSingle = dbRef.child("Users").child(currentAccountId).child("BasicInfo");
        itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // UserInfo parses the snapshot itself; a cancelled read leaves currentUserInfo
                // unchanged.
                currentUserInfo.init(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // The download is capped at 1048576 bytes (1 MiB). A larger or missing file fails the
        // task, no success listener runs, and the avatar stays unset.
        storageRef.child("userAvatars/" + currentAccountId + ".png").getBytes(1048576L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                currentUserInfo.setAvatar(bytes);
            }
        });

        getUrgentTimmerSettings();
        getTimezoneSettings();
        getNotificationSettings();
        getLocalReminderSettings();
        getHistoryRetentionSettings();
        getNotificationSoundSettings();
        getOutstandingRepeatSettings();
    }

    /**
     * Unlike the other getters, this returns a Task so callers can wait for it. It completes with
     * a null result after the read, whether or not a zone was stored, and fails with the database
     * error on cancellation. A missing node leaves userZone as it was.
     */
    public Task getUserZoneSettings() {
        final TaskCompletionSource taskSource = new TaskCompletionSource();
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("zone");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // The value is stringified and then parsed, so it works whether it is stored
                    // as a number or as a numeric string; a non-numeric value throws inside the
                    // callback.
                    userZone = Integer.parseInt(dataSnapshot.getValue().toString());
                }
                taskSource.setResult(null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                taskSource.setException(databaseError.toException());
            }
        });
        return taskSource.getTask();
    }

    /**
     * Only acts when no zone is held locally. It checks the cloud first so an existing assignment
     * is reused, and allocates a new zone only if the stored value is also absent or not positive.
     */
    public void setUserZoneSettings() {
        if(userZone <= 0) {
            String currentAccountId = PreferenceUtils.getAccountId(this);
            DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("zone");
            itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        userZone = Integer.parseInt(dataSnapshot.getValue().toString());
                    }

                    if (userZone <= 0) {
                        allocateZoneToUser();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Reads the zone with the last key and either joins it or opens the next number. Example with
     * a limit of 50: last zone 3 with count 50 gives zone 4 and count 1; with count 12 it gives
     * zone 3 and count 13. With no Zones at all the user gets zone 1 with count 1.
     */
    private void allocateZoneToUser() {
        //allocate new zone to the new user
        Query zoneRef = dbRef.child("Zones").orderByKey().limitToLast(1);
        zoneRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.hasChildren()) {
                    for (DataSnapshot item : snapshot.getChildren()) {
                        // Zone keys are parsed as integers; a non-numeric key throws
                        // NumberFormatException in the callback and nothing is written.
                        int currZone = Integer.parseInt(item.getKey());
                        int count = 1;
                        DataSnapshot countSnapshot = item.child("count");
                        // A zone without a count node keeps count at 1 and keeps its own number,
                        // so the user joins that zone and its count is written as 1.
                        if(countSnapshot.getValue() != null) {
                            count = Integer.parseInt(countSnapshot.getValue().toString());
                            if (count >= Config.MaxUsersInZone) {
                                //create new zone;
                                currZone++;
                                count = 1;
                            } else {
                                count++;
                            }
                        }

                        userZone = currZone;
                        DatabaseReference zoneCountRef = dbRef.child("Zones").child(Integer.toString(userZone)).child("count");
                        // The zone count and the user's zone are written as two separate setValue
                        // calls from the values read above.
                        zoneCountRef.setValue(count); //update the zone count.

                        saveUserZone();
                    }
                } else {
                    //create the 1st zone
                    userZone=1;
                    DatabaseReference zoneCountRef = dbRef.child("Zones").child(Integer.toString(userZone)).child("count");
                    zoneCountRef.setValue(1); //update the zone count.

                    saveUserZone();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Persists the in-memory userZone under Settings/zone, the same node getUserZoneSettings and
     * setUserZoneSettings read.
     */
    private void saveUserZone() {
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("zone");
        itemRef.setValue(userZone);
    }

    /**
     * Only the cloud is consulted here; a missing node leaves the timezone in currentUserInfo
     * unchanged.
     */
    public void getTimezoneSettings() {
        //try to get it from cloud
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("timezone");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    currentUserInfo.setTimezone(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Writes whatever currentUserInfo holds now, so the timezone must be set on it before this
     * call.
     */
    public void setTimezoneSettings() {
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("timezone");
        itemRef.setValue(currentUserInfo.getTimezone());
    }

    /**
     * Nothing is removed unless the user taps OK; Cancel only logs. The activity must still be
     * alive to host the dialog and the toast shown later.
     */
    public void confirmRemoveFriend(final Activity activity, final EPContact contact) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Confirmation").setMessage("Do you want to delete this friend?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        Log.d(TAG, "OK clicked");
                        removeFriend(activity, contact);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        Log.d(TAG, "Cancel clicked");
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        // 4. Display AlertDialog
        dialog.show();
    }

    /**
     * Deletes the friend link from both accounts: this user's Friends/<friendKey> and the friend's
     * Friends/<accountId>. The removals are not awaited, so the toast shows before the server
     * confirms them.
     */
    private void removeFriend(Activity activity, EPContact friend) {
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference currDbRef = dbRef.child("Users").child(accountId);

        DatabaseReference itemsRef = currDbRef.child("Friends").child(friend.getKey());
        itemsRef.removeValue();

        DatabaseReference theirRef = dbRef.child("Users").child(friend.getKey()).child("Friends").child(accountId);
        theirRef.removeValue();

        DatabaseReference itemsRefTrusted = currDbRef.child("Friends").child(friend.getKey());
        itemsRefTrusted.removeValue();

        DatabaseReference theirRefTrusted = dbRef.child("Users").child(friend.getKey()).child("Friends").child(accountId);
        theirRefTrusted.removeValue();

        // The message shows friend.getKey() rather than a display name.
        String message = String.format("%s  was removed from your friend's list", friend.getKey());
        UIUtils.showToast(activity, message);
    }

    public boolean isNotificationOn() {
        return notificationOn;
    }

    public void setNotificationOn(boolean notificationOn) {
        this.notificationOn = notificationOn;
    }

    public boolean isLocalReminderOn() {
        return localReminderOn;
    }

    public void setLocalReminderOn(boolean localReminderOn) {
        this.localReminderOn = localReminderOn;
    }

    public int getHistoryRetention() {
        return historyRetention;
    }
    public void setHistoryRetention(int historyRetention) {
        this.historyRetention = historyRetention;
    }

    public int getUrgentTimer() {
        return urgentTimer;
    }

    public void setUrgentTimer(int urgentTimer) {
        this.urgentTimer = urgentTimer;
    }

    /**
     * The local preference is applied first so a value is available at once. The cloud value
     * overwrites it when present, while a missing cloud node keeps the local one.
     */
    public void getNotificationSettings() {
        //try to get it from cloud
        String value = PreferenceUtils.getPreference(this, "alwaysNotifyOnReminder");
        if (!TextUtils.isEmpty(value)) {
            notificationOn = Boolean.parseBoolean(value);
        }

        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef =
                dbRef.child("Users").child(currentAccountId).child("Settings").child("alwaysNotifyOnReminder");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    notificationOn = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    /**
     * Writes under the same name locally and in the cloud, so the next getNotificationSettings
     * sees matching values from both sources.
     */
    public void setNotificationSettings() {
        //store it into local storage
        PreferenceUtils.savePreference(this,  "alwaysNotifyOnReminder", notificationOn + "");

        //save it to cloud
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users")
                .child(accountId).child("Settings")
                .child("alwaysNotifyOnReminder");
        itemRef.setValue(notificationOn);
    }

    public void setLocalReminderSettings() {
        PreferenceUtils.savePreference(this,  "localReminder", localReminderOn + "");

        //save it to cloud
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(accountId).child("Settings").child("localReminder");
        itemRef.setValue(localReminderOn);
    }
    /**
     * Unlike getNotificationSettings, a missing cloud node resets the flag to false, overriding
     * any local preference read just before.
     */
    public void getLocalReminderSettings() {
        //try to get it from cloud
        String value = PreferenceUtils.getPreference(this, "localReminder");
        if (!TextUtils.isEmpty(value)) {
            localReminderOn = Boolean.parseBoolean(value);
        }

        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("localReminder");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    localReminderOn = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                } else {
                    localReminderOn = false;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Clamps to the range 3..60 before saving: 2 becomes 3, 75 becomes 60 and 15 stays. Locally it
     * is stored under UserUgrentTime and in the cloud under urgentTimer; getUrgentTimmerSettings
     * reads only the cloud node.
     */
    public void setUrgentTimmerSettings() {
        if(urgentTimer < 3) {
            urgentTimer = 3;
        }
        if(urgentTimer > 60) {
            urgentTimer = 60;
        }

        //store it into local storage
        PreferenceUtils.savePreference(this,   "UserUgrentTime", urgentTimer + "");

        //save it to cloud
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(accountId).child("Settings").child("urgentTimer");
        itemRef.setValue(urgentTimer);
    }

    public void getUrgentTimmerSettings() {
        //try to get it from cloud
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("urgentTimer");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    urgentTimer = Integer.parseInt(dataSnapshot.getValue().toString());
                } else {
                    // An absent node resets the field to the default 15, discarding any in-memory
                    // change not yet saved.
                    urgentTimer = 15;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads only the cloud node hisoryRetention, the same path setHistoryRetentionSettings writes
     * to.
     */
    public void getHistoryRetentionSettings() {
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("hisoryRetention");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    historyRetention = Integer.parseInt(dataSnapshot.getValue().toString());
                } else {
                    historyRetention = 90;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    /**
     * Clamps to the range 30..120 before saving: 10 becomes 30, 200 becomes 120 and 90 stays. The
     * clamped value is also kept in the field.
     */
    public void setHistoryRetentionSettings() {
        if(historyRetention < 30) {
            historyRetention = 30;
        }
        if(historyRetention > 120) {
            historyRetention = 120;
        }

        PreferenceUtils.savePreference(this,   "HistoryRetention", historyRetention + "");
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(accountId).child("Settings").child("hisoryRetention");
        itemRef.setValue(historyRetention);
    }

    /**
     * Cloud only; an absent node falls back to Default.
     */
    public void getNotificationSoundSettings() {
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("notificationSound");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    notificationSound = dataSnapshot.getValue().toString();
                } else {
                    notificationSound = "Default";
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    /**
     * Stores the string as-is, with no validation, both locally and in the cloud.
     */
    public void setNotificationSoundSettings() {
        PreferenceUtils.savePreference(this, "UserNotificationSound ", notificationSound);

        //save it to cloud
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(accountId).child("Settings").child("notificationSound");
        itemRef.setValue(notificationSound);
    }

    /**
     * Cloud only; an absent node resets the count to 0, and a non-numeric value throws in the
     * callback.
     */
    public void getOutstandingRepeatSettings() {
        String currentAccountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(currentAccountId).child("Settings").child("outstandingRepeat");
        itemRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null) {
                    currOutstandingRepeat = Integer.parseInt(dataSnapshot.getValue().toString());
                } else {
                    currOutstandingRepeat = 0;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    public void setOutstandingRepeatSettings() {
        PreferenceUtils.savePreference(this,  "OutstandingRepeat", currOutstandingRepeat + "");

        //save it to cloud
        String accountId = PreferenceUtils.getAccountId(this);
        DatabaseReference itemRef = dbRef.child("Users").child(accountId).child("Settings").child("outstandingRepeat");
        itemRef.setValue(currOutstandingRepeat);
    }

    /**
     * Set by the activity through setMainActivity; null until then.
     */
    private MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void setCurrentUserInfo(UserInfo currentUserInfo) {
        this.currentUserInfo = currentUserInfo;
    }

    public Map<String, EPContact> getLocalContactList() {
        return localContactList;
    }

    /**
     * Runs the contacts query only while the map is empty, so this method never refreshes a list
     * that is already populated. AsyncQueryHandler runs the query off the calling thread and this
     * returns at once; entries appear only when onQueryComplete runs. Reading the contacts
     * provider requires the contacts read permission.
     */
    public void syncContacts() {
        if(localContactList.size() <= 0) {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
            String searchCriteria = null;
            // Sorts by the primary sort key with localized collation, so rows arrive in the
            // device's alphabetical order.
            String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc";

            ContactsAsyncQueryHandler asyncQueryHandler = new ContactsAsyncQueryHandler(getContentResolver());
            asyncQueryHandler.startQuery(0, null, uri, projection, searchCriteria, null, sortOrder);
        }
    }

    private class ContactsAsyncQueryHandler extends AsyncQueryHandler {

        public ContactsAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The stored country code serves as the default region for numbers without an
            // international prefix: 5550100 with region US parses to country code 1.
            String countryCode = PreferenceUtils.getPreference(WelbeLiaApplication.this, "KCountryCode");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    // Column indices follow the projection order: 1 name, 2 number, 3 sort key, 4
                    // contact id, 5 photo id, 6 lookup key.
                    String displayName = cursor.getString(1);
                    String phoneNumber = cursor.getString(2);
                    String sortKey = cursor.getString(3);
                    int contactId = cursor.getInt(4);
                    Long photoId = cursor.getLong(5);
                    String lookUpKey = cursor.getString(6);
                    Log.d(TAG, "local contact displayName: " + displayName + ", phoneNumber: " + phoneNumber);
                    try {
                        EPContact contact = new EPContact();
                        contact.setDisplayName(displayName);

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber phoneNumberObj = phoneUtil.parse(phoneNumber, countryCode);
                        // The key is the country code followed by the national number with no
                        // separator, so +1 555 0100 and 5550100 in region US both give 15550100.
                        String key = String.format("%d%d",  phoneNumberObj.getCountryCode(), phoneNumberObj.getNationalNumber());
                        contact.setKey(key);
                        contact.setPhoneNumber(phoneNumber);

                        // A later row with the same key replaces the earlier contact in the map.
                        localContactList.put(contact.getKey(), contact);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getLocalizedMessage());
                    }
                }
            }
            // The cursor is closed after the loop whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getUserZone() {
        return userZone;
    }

    public void setUserZone(int userZone) {
        this.userZone = userZone;
    }

    /**
     * Falls back to Green when no theme is stored; it must run before getSelectedTheme for that
     * method to return a non-null value.
     */
    public void getThemeSettings() {
        String theme = PreferenceUtils.getSelectedTheme(this);
        if (TextUtils.isEmpty(theme)) {
            theme = "Green";
        }
        selectedTheme = theme;
    }

    public void setThemeSettings() {
        PreferenceUtils.saveSelectedTheme(this, selectedTheme);
    }

    public String getSelectedTheme() {
        return selectedTheme;
    }

    public void setSelectedTheme(String selectedTheme) {
        this.selectedTheme = selectedTheme;
    }

    public boolean isCheckingContactsPermission() {
        return checkingContactsPermission;
    }

    public void setCheckingContactsPermission(boolean checkingContactsPermission) {
        this.checkingContactsPermission = checkingContactsPermission;
    }

    public String getNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(String notificationSound) {
        this.notificationSound = notificationSound;
    }

    public int getCurrOutstandingRepeat() {
        return currOutstandingRepeat;
    }

    public void setCurrOutstandingRepeat(int currOutstandingRepeat) {
        this.currOutstandingRepeat = currOutstandingRepeat;
    }
}
