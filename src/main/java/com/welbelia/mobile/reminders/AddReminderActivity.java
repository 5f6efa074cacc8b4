/*
 * Lets the user compose a timed reminder for friends or groups and store it in the Firebase
 * Realtime Database, or view and edit an existing reminder passed in the launching intent.
 * initViews reads the NewReminderType extra. Default fills the form from a TimedReminder and uses
 * mMenuTitle to decide whether a Send menu, an Update menu or no menu appears. Any other type sets
 * up the autocomplete receiver box. The date picker and the repeat and notification dialogs report
 * back through listener callbacks. These callbacks update mRepeatModes, the two notify-option
 * indexes and the date text, which the save paths read later. A menu tap runs verifyInputes first,
 * then either addNewReminder, which writes a linked Sent and Received copy per contact, or resend,
 * which rewrites the existing reminder and its linked copies.
 */
package com.welbelia.mobile.reminders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.afollestad.aesthetic.AestheticActivity;
import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.welbelia.mobile.ListDialogListener;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.datetimepicker.DateTimePicker;
import com.welbelia.mobile.friends.SelectReceiverActivity;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.Receiver;
import com.welbelia.mobile.model.ReceiverType;
import com.welbelia.mobile.model.ReminderStatus;
import com.welbelia.mobile.model.ReminderType;
import com.welbelia.mobile.model.TimedReminder;
import com.welbelia.mobile.model.UpdateNotificationStatus;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.ImageUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;
import com.welbelia.mobile.view.ReceiversCompletionView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntArrayRes;
import org.androidannotations.annotations.res.StringArrayRes;

@EActivity(R.layout.activity_add_reminder)
public class AddReminderActivity extends AestheticActivity implements DateTimePicker.OnDateTimeSetListener, TokenCompleteTextView.TokenListener<Receiver>, RepeatDialog.RepeatDialogListener, NotificationDialog.NotificationDialogListener, ListDialogListener {
    private static final String TAG = AddReminderActivity.class.getSimpleName();

    @ViewById(R.id.chkConfirmation)
    protected SwitchCompat mChkConfirmation;

    @ViewById(R.id.ibtnPickContact)
    protected ImageButton mIbtnPickContact;

    @ViewById(R.id.txtDateTime)
    protected EditText mTxtDateTime;

    @ViewById(R.id.lblNotification)
    protected TextView mLblNotification;

    @ViewById(R.id.txtNote)
    protected EditText mTxtNote;

    @ViewById(R.id.lblRepeatSummary)
    protected TextView mLblRepeatSummary;

    @ViewById(R.id.panReceiverInput)
    protected RelativeLayout mPanReceiverInput;

    @ViewById(R.id.txtTo)
    protected ReceiversCompletionView mTxtTo;

    @ViewById(R.id.txtTitle)
    protected EditText mTxtTitle;

    @ViewById(R.id.lblReceiver)
    protected TextView mLblReceiver;

    /**
     * Filtered suggestion source for the receiver box; it is created only for new reminders, never
     * in the Default edit path.
     */
    private ArrayAdapter<Receiver> mRecieverAdapter;
    /**
     * Receivers currently chosen, read by verifyInputes and getAllReceivers. For new reminders it
     * follows the tokens through onTokenAdded and onTokenRemoved. In the Default path no token
     * listener is set, so fillFriendReceiver adds to it directly.
     */
    private List<Receiver> mSelectedReceivers;
    /**
     * One flag per reminder_repeat_mode entry. Indexes 0 to 6 are Sunday to Saturday, 7 is monthly
     * and 8 is yearly, so the resource array must have at least nine entries.
     */
    private boolean[] mRepeatModes;

    /**
     * Parallel to mNotifyOptionValues: the text at index i labels the value at the same index, so
     * both arrays must keep the same order and length.
     */
    @StringArrayRes(R.array.notify_in_advance_option_text)
    protected String[] mNotifyOptionTexts;
    @IntArrayRes(R.array.notify_in_advance_option_value)
    protected int[] mNotifyOptionValues;
    /**
     * Index of the primary advance-notice option; it starts at 0, the first option, when nothing
     * else is chosen.
     */
    private int mSelectedNotifyOptionIndex = 0;
    /**
     * Index of the optional second advance-notice option. The value 0 means "no second option", so
     * the first entry can never be shown or sent as a second choice.
     */
    private int mSelectedNotifyOptionIndex2 = 0;

    private NewReminderType mNewReminderType;

    /**
     * Compared with the send and update title strings in onCreateOptionsMenu. Null or empty leaves
     * the menu without actions, which makes the screen view-only.
     */
    private String mMenuTitle;
    private ProgressDialog mProgressDialog;
    private TimePickerView mPvCustomTime;
    private TimedReminder mCurrentReminder;

    private boolean mViewInited;

    /**
     * Sets up the toolbar, the accent tinting and the repeat flags, then branches on the
     * NewReminderType extra. If that extra is missing it is null, which is not Default, so a
     * missing extra falls into the new-reminder branch.
     */
    @AfterViews
    protected void initViews() {
        if (!mViewInited) {
            mViewInited = true;
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // ADJUST_PAN pans the window instead of resizing it when the keyboard opens, so the
            // form layout keeps its size.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            mSelectedReceivers = new ArrayList<>();
            // The flag array length comes from the repeat-mode resource, so adding modes there
            // grows this array without a code change.
            mRepeatModes = new boolean[getResources().getStringArray(R.array.reminder_repeat_mode).length];

            // Tint the receiver box background and the pick-contact icon with the accent color
            final Drawable bgDrawable = getResources().getDrawable(R.drawable.reminder_textbox_background).mutate();
            // mutate() gives each drawable its own state, so the tint applied below does not
            // change other places that load the same resources.
            final Drawable iconDrawable = getResources().getDrawable(R.drawable.ic_add_circle_outline_black_24dp).mutate();
            // take(1) uses only the accent color current at this moment and then ends the
            // subscription, so a later theme change will not retint these views.
            Aesthetic.get()
                    .colorAccent()
                    .take(1)
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(@NonNull Integer color) throws Exception {
                            Drawable tintBgDrawable = ImageUtils.tintDrawable(bgDrawable, color);
                            mTxtTo.setBackground(tintBgDrawable);
                            Drawable tintIconDrawable = ImageUtils.tintDrawable(iconDrawable, color);
                            mIbtnPickContact.setImageDrawable(tintIconDrawable);
                        }
                    });

            mNewReminderType = (NewReminderType) getIntent().getSerializableExtra(NewReminderType.class.getName());
            if (mNewReminderType == NewReminderType.Default) {
                getSupportActionBar().setTitle("Reminder");
                // Default means an existing reminder is opened. The reminder comes serialized in
                // the intent, and fillCurrentReminder decides how much of it may be edited.
                mCurrentReminder = (TimedReminder) getIntent().getSerializableExtra(TimedReminder.class.getName());
                fillCurrentReminder();
            } else {
                // A new reminder always offers the Send action.
                mMenuTitle = getResources().getString(R.string.title_action_send);

                final List<Receiver> availReceivers = getAvailRecievers();
                mRecieverAdapter = new FilteredArrayAdapter<Receiver>(this, R.layout.receiver_layout, availReceivers) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A new row is inflated only when no recycled view is offered; otherwise
                        // the recycled row is reused and only its text is replaced.
                        if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                            convertView = inflater.inflate(R.layout.receiver_layout, parent, false);
                        }
                        Receiver receiver = getItem(position);
                        // Receivers without a name are listed by their key instead.
                        if (!TextUtils.isEmpty(receiver.getName())) {
                            ((TextView) convertView.findViewById(R.id.name)).setText(receiver.getName());
                        } else {
                            ((TextView) convertView.findViewById(R.id.name)).setText(receiver.getKey());
                        }
                        return convertView;
                    }

                    @Override
                    protected boolean keepObject(Receiver receiver, String mask) {
                        // Decides which receivers match the typed text. A receiver with an empty
                        // name never matches. A Friend matches if its key contains the lowercased
                        // text. Otherwise a receiver matches if any space-separated word of its
                        // name starts with the text, ignoring case.
                        mask = mask.toLowerCase();
                        if (TextUtils.isEmpty(receiver.getName())) {
                            return false;
                        }
                        // The key test is a substring test against the lowercased mask, and the
                        // key itself is not lowercased, so keys that contain capitals only match
                        // input that already fits their case.
                        if (receiver.getReceiverType() == ReceiverType.Friend && receiver.getKey().indexOf(mask) > -1) {
                            return true;
                        }

                        // Example: name "Anna Lee" with mask "le" splits into "anna" and "lee",
                        // and "lee" starts with "le", so the receiver is kept; the mask "nn" keeps
                        // nothing, because words are tested only by prefix.
                        String[] words = receiver.getName().split(" "); // list of words from string
                        for (String word : words) {
                            String prefix = word.toLowerCase();
                            if (prefix.startsWith(mask.toLowerCase())) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                mTxtTo.setAdapter(mRecieverAdapter);
                // Suggestions appear after the first typed character.
                mTxtTo.setThreshold(1);
                // With duplicates off, choosing the same receiver twice adds one token, so
                // mSelectedReceivers gets no repeated entry this way.
                mTxtTo.allowDuplicates(false);
                mTxtTo.setTokenListener(this);
                // Select style makes a first tap on a token select it, rather than delete it at
                // once.
                mTxtTo.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);

                // Preselects the friend or group the screen was opened for, by matching its key
                // against the available receivers. If no key matches, or the extra is absent, the
                // box starts empty.
                if (mNewReminderType == NewReminderType.sendToFriend) {
                    EPContact contact = (EPContact) getIntent().getSerializableExtra(EPContact.class.getName());
                    if (contact != null) {
                        for (Receiver receiver : availReceivers) {
                            if (receiver.getKey().equals(contact.getKey())) {
                                mTxtTo.addObject(receiver);
                                break;
                            }
                        }
                    }
                } else if (mNewReminderType == NewReminderType.sendToGroup) {
                    Group group = (Group) getIntent().getSerializableExtra(Group.class.getName());
                    if (group != null) {
                        for (Receiver receiver : availReceivers) {
                            if (receiver.getKey().equals(group.getKey())) {
                                mTxtTo.addObject(receiver);
                                break;
                            }
                        }
                    }
                }

                // Focus opens the picker on the first tap. The click listener covers later taps,
                // which arrive while the field already has focus and so fire no focus change.
                mTxtDateTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            pickDateTime();
                        }
                    }
                });

                mTxtDateTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mTxtDateTime.hasFocus()) {
                            pickDateTime();
                        }
                    }
                });
            }
        }
    }

    /**
     * Request code 1 is the code that onActivityResult checks for the chosen receiver.
     */
    @Click(R.id.ibtnPickContact)
    protected void ibtnPickContact_OnClick() {
        Intent intent = new Intent(this, SelectReceiverActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the receiver picker adds a token. A cancelled pick, or a
        // result without a Receiver extra, changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Receiver receiver = (Receiver) data.getSerializableExtra(Receiver.class.getName());
            if (receiver != null) {
                mTxtTo.addObject(receiver);
            }
        }
    }

    /**
     * Shows the existing reminder's receiver as a token. The own account id, or the key "0",
     * becomes "Me" keyed by the account id. Any other key shows the local contact's display name
     * if one is stored, else the raw key. Because the token listener is not set on this path, the
     * receiver is added to mSelectedReceivers here as well.
     */
    private void fillFriendReceiver(String key) {
        Receiver newReceiver = null;
        String accountId = PreferenceUtils.getAccountId(this);
        if (key.equals(accountId) || key.equals("0")) {
            newReceiver = new Receiver("Me", accountId, ReceiverType.Friend);
        } else {
            String receiverName = key;
            if (WelbeLiaApplication.getInsance().getLocalContactList().containsKey(key)) {
                EPContact friend = WelbeLiaApplication.getInsance().getLocalContactList().get(key);
                receiverName = friend.getDisplayName();
            }

            // The key comes from mCurrentReminder.getReceiver(), the same value that
            // fillCurrentReminder passes in as the key.
            newReceiver = new Receiver(receiverName, mCurrentReminder.getReceiver(), ReceiverType.Friend);
        }
        mSelectedReceivers.add(newReceiver);
        mTxtTo.addObject(newReceiver);
    }

    /**
     * Copies the reminder into the form, then sets mMenuTitle and the read-only state from the
     * reminder's status, its sender and receiver, and its timing. The date-picker listeners are
     * attached only if a Send or Update action remains.
     */
    private void fillCurrentReminder() {
        String accountId = PreferenceUtils.getAccountId(this);
        UserInfo userInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();

        fillFriendReceiver(mCurrentReminder.getReceiver());

        mTxtTitle.setText(mCurrentReminder.getTitle());
        // The stored date is parsed as a full date and shown in the current user's timezone, so
        // the field holds local text for the picker and for parseDate.
        Date reminderDateTime = DateUtils.parseFullDate(mCurrentReminder.getReminderDate());
        mTxtDateTime.setText(DateUtils.format(reminderDateTime, userInfo.getTimezone()));

        // The label is built as "second, first". Example: if notifyInAdvance2 equals the value at
        // index 3 and notifyInAdvance equals the value at index 1, the label reads text[3] + ", "
        // + text[1]. A stored value that matches no option leaves its index at 0.
        String selectedNotifyOptionText = "";
        if (mCurrentReminder.getNotifyInAdvance2() > 0) {
            for (int i = 0; i < mNotifyOptionValues.length; i++) {
                if (mNotifyOptionValues[i] == mCurrentReminder.getNotifyInAdvance2()) {
                    mSelectedNotifyOptionIndex2 = i;
                    selectedNotifyOptionText = mNotifyOptionTexts[mSelectedNotifyOptionIndex2] + ", ";
                    break;
                }
            }
        }
        for (int i = 0; i < mNotifyOptionValues.length; i++) {
            if (mNotifyOptionValues[i] == mCurrentReminder.getNotifyInAdvance()) {
                mSelectedNotifyOptionIndex = i;
                selectedNotifyOptionText = selectedNotifyOptionText + mNotifyOptionTexts[mSelectedNotifyOptionIndex];
                break;
            }
        }
        mLblNotification.setText(selectedNotifyOptionText);

        mChkConfirmation.setChecked(mCurrentReminder.isRequiresConfirmation());

        // The day, month and year flags are copied only for reminders marked recurring. Otherwise
        // all flags stay false, and the summary shows the "never" text.
        if (mCurrentReminder.isHasRecurring()) {
            mRepeatModes[0] = mCurrentReminder.isEverySunday();
            mRepeatModes[1] = mCurrentReminder.isEveryMonday();
            mRepeatModes[2] = mCurrentReminder.isEveryTuesday();
            mRepeatModes[3] = mCurrentReminder.isEveryWednesday();
            mRepeatModes[4] = mCurrentReminder.isEveryThursday();
            mRepeatModes[5] = mCurrentReminder.isEveryFriday();
            mRepeatModes[6] = mCurrentReminder.isEverySaturday();
            mRepeatModes[7] = mCurrentReminder.isEveryMonth();
            mRepeatModes[8] = mCurrentReminder.isEveryYear();
        }
        mLblRepeatSummary.setText(getFrequencyText(mRepeatModes));

        mTxtNote.setText(mCurrentReminder.getNote());
        // Clears the hint when there is no note, so an empty note does not show the input prompt.
        if (TextUtils.isEmpty(mCurrentReminder.getNote())) {
            mTxtNote.setHint("");
        }

        // A reminder in Sent status whose sender is this account can be sent again.
        if (mCurrentReminder.getStatus() == ReminderStatus.Sent && mCurrentReminder.getSender().equals(accountId)) {
            mMenuTitle = getResources().getString(R.string.title_action_send);
        }

        // While not accepted, only a reminder sent by this account to someone else keeps the Send
        // action. In every other case the form becomes read-only and no menu appears.
        if (mCurrentReminder.getStatus() != ReminderStatus.Accepted && mCurrentReminder.getStatus() != ReminderStatus.CloudAccepted) {
            if (mCurrentReminder.getSender().equals(accountId) && !mCurrentReminder.getReceiver().equals(accountId)) {
                mMenuTitle = getResources().getString(R.string.title_action_send);
            } else {
                mMenuTitle = "";
                disableInputs(false);
            }
        } else if (((new Date().getTime() / 1000) <= mCurrentReminder.getDateTimestamp() && mCurrentReminder.getStatus() != ReminderStatus.Accepted) || !mCurrentReminder.isRecurring()) {
            mPanReceiverInput.setVisibility(View.INVISIBLE);
            mLblReceiver.setVisibility(View.VISIBLE);

            // Phone reminders get only the "From Phone" label here and keep their current
            // mMenuTitle, which is still unset at this point, so no menu action appears.
            if (mCurrentReminder.isPhoneReminder()) {
                mLblReceiver.setText("From Phone");
            } else {
                // Starts from the raw sender key and replaces it with "Me" or with the local
                // contact's display name when one is known. Cloud reminders in this branch get the
                // Update action.
                mLblReceiver.setText("From " + mCurrentReminder.getSender());
                if (mCurrentReminder.getSender().equals(accountId)) {
                    mLblReceiver.setText("From Me");
                } else {
                    if (WelbeLiaApplication.getInsance().getLocalContactList().containsKey(mCurrentReminder.getSender())) {
                        EPContact contact = WelbeLiaApplication.getInsance().getLocalContactList().get(mCurrentReminder.getSender());
                        String fullName = contact.getDisplayName();
                        mLblReceiver.setText("From " + fullName);
                    }
                }
                mMenuTitle = getResources().getString(R.string.title_action_update);
            }
        } else {
            if (mCurrentReminder.isPhoneReminder()) {
                mLblReceiver.setText("From Phone");
                mLblReceiver.setVisibility(View.VISIBLE);
                mPanReceiverInput.setVisibility(View.INVISIBLE);
            }
            mMenuTitle = "";
            disableInputs(false);
        }

        // The picker listeners are attached only when an action can still save the date; in the
        // read-only cases disableInputs has already made the field unfocusable.
        if (getResources().getString(R.string.title_action_send).equals(mMenuTitle) || getResources().getString(R.string.title_action_update).equals(mMenuTitle)) {
            mTxtDateTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        pickDateTime();
                    }
                }
            });

            mTxtDateTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTxtDateTime.hasFocus()) {
                        pickDateTime();
                    }
                }
            });
        }
    }

    @UiThread
    protected void showProgressDialog() {
        // The dialog is shown with no title or message, and its content is then replaced by the
        // busy view on a transparent window, so only the spinner layout is visible.
        mProgressDialog = ProgressDialog.show(this, null, null);
        mProgressDialog.setContentView(R.layout.view_busy);
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @UiThread
    protected void hideProgressDialog() {
        // Does nothing if the dialog was never shown or is already dismissed, which lets the many
        // failure callbacks call it without checking first.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @UiThread
    protected void showToast(String text) {
        UIUtils.showToast(this, text);
    }

    @UiThread
    protected void showToastLong(String text) {
        UIUtils.showToastLong(this, text);
    }

    /**
     * Makes the form view-only. Text fields lose focus and key input, the pick button is hidden,
     * and click handlers are removed from the notification label and the switch. The repeat label
     * keeps its handler only when editRepeatInputs is true. Removing the date field's key listener
     * also makes verifyInputes skip its five-minute rule.
     */
    private void disableInputs(boolean editRepeatInputs) {
        mTxtTo.setFocusable(false);
        mTxtTo.setKeyListener(null);
        mIbtnPickContact.setVisibility(View.GONE);
        mTxtTitle.setFocusable(false);
        mTxtTitle.setKeyListener(null);
        mTxtDateTime.setFocusable(false);
        mTxtDateTime.setKeyListener(null);
        mLblNotification.setOnClickListener(null);
        mChkConfirmation.setFocusable(false);
        mChkConfirmation.setClickable(false);
        mTxtNote.setFocusable(false);
        mTxtNote.setClickable(false);
        if (!editRepeatInputs) {
            mLblRepeatSummary.setOnClickListener(null);
        }
    }

    /**
     * Opens the wheel picker, starting at the date already in the field or at a rounded default.
     * The range runs from the earlier of the start date and today up to ten years ahead. The
     * chosen value is written back to the field as text.
     */
    private void pickDateTime() {
        UIUtils.hideKeyboard(this);

        Calendar selectedCal = Calendar.getInstance();
        if (!TextUtils.isEmpty(mTxtDateTime.getText().toString())) {
            Date selectedDate = DateUtils.parseDate(mTxtDateTime.getText().toString());
            selectedCal.setTime(selectedDate);
        } else {
            // The default is ten minutes ahead, rounded up to the next multiple of five. Example:
            // at 14:03 it becomes 14:13, 13 % 5 = 3, plus 2 gives 14:15. At 14:05 it becomes
            // 14:15, remainder 0, plus 5 gives 14:20.
            selectedCal.add(Calendar.MINUTE, 10);
            int minute = selectedCal.get(Calendar.MINUTE);
            int mins = minute % 5;
            selectedCal.add(Calendar.MINUTE, 5 - mins);
        }

        // The range starts on the earlier day of the selected date and today
        Calendar minCal = Calendar.getInstance();
        // Calendar.set(year, month, date) leaves the hour and minute unchanged, so the lower bound
        // is that day at the current time of day.
        if (selectedCal.getTimeInMillis() < minCal.getTimeInMillis()) {
            minCal.set(selectedCal.get(Calendar.YEAR), selectedCal.get(Calendar.MONTH), selectedCal.get(Calendar.DATE));
        } else {
            minCal.set(minCal.get(Calendar.YEAR), minCal.get(Calendar.MONTH), minCal.get(Calendar.DATE));
        }

        Calendar maxCal = Calendar.getInstance();
        // The picker allows dates up to ten years from now.
        maxCal.add(Calendar.YEAR, 10);

        // Selecting a time writes formatted text into the date field. verifyInputes,
        // updateReminder and addNewReminder later read the date back from that text with
        // DateUtils.parseDate. The wheels show year, month, day, hour and minute, but no seconds.
        mPvCustomTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                mTxtDateTime.setText(DateUtils.format(date));
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        // The custom layout wires its own buttons. Done calls returnData, which
                        // fires onTimeSelect, and then closes the picker. Cancel only closes it,
                        // so the field keeps its old text.
                        TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                        final ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);

                        Aesthetic.get()
                                .colorAccent()
                                .take(1)
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(@NonNull Integer color) throws Exception {
                                        // The cancel icon is tinted with the current accent color
                                        // once, the same way the receiver box is tinted in
                                        // initViews.
                                        Drawable cancelDrawable = getResources().getDrawable(R.drawable.to_down).mutate();
                                        Drawable tintDrawable = ImageUtils.tintDrawable(cancelDrawable, color);
                                        ivCancel.setImageDrawable(tintDrawable);
                                    }
                                });

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPvCustomTime.returnData();
                                mPvCustomTime.dismiss();
                            }
                        });

                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mPvCustomTime.dismiss();
                            }
                        });
                    }
                })
                .setType(new boolean[]{true, true, true, true, true, false}).setDividerColor(Color.DKGRAY)
                .setSubmitText("Done")
                .setDate(selectedCal)
                .setRangDate(minCal, maxCal)
                .isCenterLabel(false)
                .setDecorView(null)
                .build();

        mPvCustomTime.show();
    }

    /**
     * Chooses the menu from mMenuTitle, so that field must be set before the menu is first built.
     * Any other value, including null or empty, adds no items, and true is still returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (getResources().getString(R.string.title_action_send).equals(mMenuTitle)) {
            getMenuInflater().inflate(R.menu.menu_reminder_send, menu);
            UIUtils.setMenuTextColor(menu, R.id.action_send, Color.WHITE);
        } else if (getResources().getString(R.string.title_action_update).equals(mMenuTitle)) {
            getMenuInflater().inflate(R.menu.menu_reminder_update, menu);
            UIUtils.setMenuTextColor(menu, R.id.action_update, Color.WHITE);
        }
        return true;
    }

    /**
     * Home goes back without saving. Send creates new reminders through addNewReminder, and Update
     * rewrites the existing one through resend; both run the input checks first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.action_send:
                addNewReminder();
                break;
            case R.id.action_update:
                resend();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Picker callback from DateTimePicker; it formats the date the same way the wheel picker's
     * selection handler does.
     */
    @Override
    public void onDateTimeSet(Date date) {
        mTxtDateTime.setText(DateUtils.format(date));
    }

    @Override
    public void onTokenAdded(Receiver token) {
        // Keeps mSelectedReceivers in step with the token box; removal relies on Receiver equality
        // to find the entry.
        mSelectedReceivers.add(token);
    }

    @Override
    public void onTokenRemoved(Receiver token) {
        mSelectedReceivers.remove(token);
    }

    /**
     * Copies the form values into the given reminder. Callers use it on mCurrentReminder and on
     * the linked Sent or Received copies, so all of them get the same title, date, notices, repeat
     * flags and note. The date is stored as UTC text, and the timestamp is the current time in
     * seconds cast to int.
     */
    private void updateReminder(TimedReminder reminder) {
        reminder.setTitle(mTxtTitle.getText().toString());
        Date reminderDateTime = DateUtils.parseDate(mTxtDateTime.getText().toString());
        reminder.setReminderDate(DateUtils.formatUtc(reminderDateTime));
        reminder.setNotifyInAdvance(mNotifyOptionValues[mSelectedNotifyOptionIndex]);
        reminder.setNotifyInAdvance2(mNotifyOptionValues[mSelectedNotifyOptionIndex2]);
        reminder.setRequiresConfirmation(mChkConfirmation.isChecked());
        String frequencySelected = getFrequencyText(mRepeatModes);
        // A reminder counts as recurring whenever the summary text differs from the "never"
        // string, so the text from getFrequencyText decides this flag.
        reminder.setRecurring(!getResources().getString(R.string.repeat_never).equals(frequencySelected));
        reminder.setEverySunday(mRepeatModes[0]);
        reminder.setEveryMonday(mRepeatModes[1]);
        reminder.setEveryTuesday(mRepeatModes[2]);
        reminder.setEveryWednesday(mRepeatModes[3]);
        reminder.setEveryThursday(mRepeatModes[4]);
        reminder.setEveryFriday(mRepeatModes[5]);
        reminder.setEverySaturday(mRepeatModes[6]);
        reminder.setEveryMonth(mRepeatModes[7]);
        reminder.setEveryYear(mRepeatModes[8]);
        reminder.setNote(mTxtNote.getText().toString());
        reminder.setTimestamp((int) (new Date().getTime() / 1000));

        // If the current reminder repeats and its due time has already passed, it is marked
        // RepeatHasUpdated. This flag is always set on mCurrentReminder, whichever reminder object
        // was passed in.
        if (mCurrentReminder.isRecurring() && (new Date().getTime() / 1000) > mCurrentReminder.getDateTimestamp()) {
            mCurrentReminder.setReminderUpdateNotificationStatus(UpdateNotificationStatus.RepeatHasUpdated);
        }

        // Revives a reminder whose stored due time has passed when the new date lies in the
        // future. Its status becomes CloudAccepted, and the combined field is set to that status
        // value, "_" and 0; for example, a status value of 4 gives "4_0".
        if ((new Date().getTime() / 1000) > reminder.getDateTimestamp() && reminderDateTime.getTime() > (new Date().getTime())) {
            reminder.setStatus(ReminderStatus.CloudAccepted);
            reminder.setStatus_dueNotificationStatus(ReminderStatus.CloudAccepted.getValue() + "_" + 0);
        }
    }

    /**
     * Saves edits to an existing reminder. A cloud reminder is overwritten in place, and then its
     * linked copies are updated. For a Sent reminder these are the Received copies in the
     * receiver's zone; for a Received reminder it is the original Sent entry. A phone reminder is
     * synced only when CloudAccepted, through the matching received item. Nothing runs if
     * verifyInputes fails.
     */
    private void resend() {
        if (verifyInputes()) {
            showProgressDialog();

            updateReminder(mCurrentReminder);

            final DatabaseReference dbRef = WelbeLiaApplication.getInsance().getDbRef();
            if (!mCurrentReminder.isPhoneReminder()) {
                Map<String, Object> dic = mCurrentReminder.toAnyObject();
                // Paths follow Reminders/<zone>/<reminderType>/<key>, and setValue replaces the
                // whole node with the serialized map.
                DatabaseReference thierItemsRef = dbRef.child("Reminders").child(Integer.toString(mCurrentReminder.getZone())).child(mCurrentReminder.getReminderType().toString()).child(mCurrentReminder.getKey());
                thierItemsRef.setValue(dic);

                if (mCurrentReminder.getReminderType() == ReminderType.Sent) {
                    // Received copies live under the receiver's zone, so that zone is read first;
                    // a missing zone value leaves the copies unchanged.
                    DatabaseReference itemsRefSingle = dbRef.child("Users").child(mCurrentReminder.getReceiver()).child("Settings").child("zone");
                    itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                final Integer friendZone = dataSnapshot.getValue(Integer.class);

                                // Finds every Received entry in that zone whose sentReminderKey
                                // points to this Sent reminder, and updates each one.
                                Query itemsReceiverRefSingle = dbRef.child("Reminders").child(friendZone.toString()).child("Received").orderByChild("sentReminderKey").equalTo(mCurrentReminder.getKey());
                                itemsReceiverRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        for (DataSnapshot receivedSnapshot : dataSnapshot.getChildren()) {
                                            TimedReminder reminderItem = new TimedReminder(receivedSnapshot);

                                            updateReminder(reminderItem);

                                            String accountId = PreferenceUtils.getAccountId(AddReminderActivity.this);
                                            // Copies for other users are flagged SenderHasUpdated;
                                            // a copy whose receiver is this account is not
                                            // flagged.
                                            if (!reminderItem.getReceiver().equals(accountId)) {
                                                reminderItem.setReminderUpdateNotificationStatus(UpdateNotificationStatus.SenderHasUpdated);
                                            }

                                            DatabaseReference receivedItemRef = dbRef.child("Reminders").child(friendZone.toString()).child("Received").child(receivedSnapshot.getKey());
                                            Map<String, Object> receivedDic = reminderItem.toAnyObject();
                                            receivedItemRef.setValue(receivedDic);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        hideProgressDialog();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            hideProgressDialog();
                        }
                    });
                } else {
                    // A received reminder that keeps a link to its sender's Sent entry also
                    // rewrites that entry with the form values.
                    if (!TextUtils.isEmpty(mCurrentReminder.getSentReminderKey())) {
                        final DatabaseReference sentItemsRef = dbRef.child("Reminders").child(mCurrentReminder.getSentReminderZone().toString()).child("Sent").child(mCurrentReminder.getSentReminderKey());
                        sentItemsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    TimedReminder reminderItem = new TimedReminder(dataSnapshot);

                                    updateReminder(reminderItem);

                                    Map<String, Object> sentDic = reminderItem.toAnyObject();
                                    sentItemsRef.setValue(sentDic);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                hideProgressDialog();
                            }
                        });
                    }
                }
            } else {
                // Phone reminders are matched by identifier against the main activity's received
                // items. Only the first match that has a database key is rewritten, followed by
                // its linked Sent entry.
                if (mCurrentReminder.getStatus() == ReminderStatus.CloudAccepted) {
                    for (TimedReminder currentItem : WelbeLiaApplication.getInsance().getMainActivity().getAllReceivedItems()) {
                        if (!TextUtils.isEmpty(mCurrentReminder.getIdentifier()) && mCurrentReminder.getIdentifier().equals(currentItem.getIdentifier()) && !TextUtils.isEmpty(currentItem.getKey())) {
                            updateReminder(currentItem);

                            DatabaseReference thierItemsRef = dbRef.child("Reminders").child(Integer.toString(mCurrentReminder.getZone())).child(mCurrentReminder.getReminderType().toString()).child(currentItem.getKey());
                            Map<String, Object> dic = currentItem.toAnyObject();
                            thierItemsRef.setValue(dic);

                            if (!TextUtils.isEmpty(mCurrentReminder.getSentReminderKey())) {
                                final DatabaseReference sentItemsRef = dbRef.child("Reminders").child(mCurrentReminder.getSentReminderZone().toString()).child("Sent").child(mCurrentReminder.getSentReminderKey());
                                sentItemsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.getValue() != null) {
                                            TimedReminder reminderItem = new TimedReminder(dataSnapshot);

                                            updateReminder(reminderItem);

                                            Map<String, Object> sentDic = reminderItem.toAnyObject();
                                            sentItemsRef.setValue(sentDic);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        hideProgressDialog();
                                    }
                                });
                            }
                            break;
                        }
                    }
                }
            }

            // The dialog is hidden and the activity finishes here, without waiting; the
            // single-value listeners registered above write their updates later, once their reads
            // return.
            hideProgressDialog();
            finish();
        }
    }

    /**
     * Creates one reminder per resolved contact. The own account is written at once to the user's
     * own zone. Any other contact first has its trust and settings read, then gets a Sent copy in
     * the sender's zone and a Received copy in the contact's zone, and the Received copy points
     * back to the Sent one.
     */
    private void addNewReminder() {
        if (verifyInputes()) {
            showProgressDialog();

            String frequencySelected = getFrequencyText(mRepeatModes);
            final boolean hasRecurring = !getResources().getString(R.string.repeat_never).equals(frequencySelected);
            final String accountId = PreferenceUtils.getAccountId(AddReminderActivity.this);
            final UserInfo userInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();

            Map<String, EPContact> currentSelectedContactsDictionary = getAllReceivers();
            // With no resolvable contact, the user sees a toast and the screen stays open; the
            // loop below then has nothing to process.
            if (currentSelectedContactsDictionary.isEmpty()) {
                hideProgressDialog();
                showToast("No one to send the reminder to.");
            }
            for (final EPContact contact : currentSelectedContactsDictionary.values()) {
                final Map<String, Map<String, String>> receivers = new HashMap<>();
                final Map<String, String> trustedDic = new HashMap<>();

                // A reminder to oneself is trusted without a read. Its notification,
                // local-reminder and urgent-timer values come from this device's app settings, and
                // confirmation is turned off. Both copies go under the user's own zone, with dates
                // in UTC.
                if (contact.getKey().equals(accountId)) {
                    trustedDic.put("trusted", "true");
                    receivers.put(contact.getKey(), trustedDic);

                    Date date = DateUtils.parseDate(mTxtDateTime.getText().toString());
                    String reciverDate = DateUtils.formatUtc(date);

                    String createdDate = DateUtils.formatUtc(new Date());
                    final TimedReminder theirReminder = new TimedReminder(accountId, contact.getKey(), mTxtTitle.getText().toString(), hasRecurring, mRepeatModes, false, reciverDate, mNotifyOptionValues[mSelectedNotifyOptionIndex], mNotifyOptionValues[mSelectedNotifyOptionIndex2], createdDate, mTxtNote.getText().toString(), mChkConfirmation.isChecked(), false, userInfo.getTimezone(), WelbeLiaApplication.getInsance().getUserZone(), ReminderType.Sent);
                    theirReminder.setTimestamp((int) (new Date().getTime() / 1000));
                    theirReminder.setStatus(ReminderStatus.CloudAccepted);
                    theirReminder.setReceivers(receivers);
                    theirReminder.setRequiresConfirmation(false);
                    theirReminder.setRequiresNotificationValue(WelbeLiaApplication.getInsance().isNotificationOn());
                    theirReminder.setLocalReminder(WelbeLiaApplication.getInsance().isLocalReminderOn());
                    theirReminder.setReciverUrgentTimer(WelbeLiaApplication.getInsance().getUrgentTimer());

                    Map<String, Object> dic = theirReminder.toAnyObject();
                    final String userZone = Integer.toString(WelbeLiaApplication.getInsance().getUserZone());
                    // push() creates a new unique child key on the client. getKey() then returns
                    // that key, which links the Received copy to this Sent entry.
                    DatabaseReference thierItemsRef = WelbeLiaApplication.getInsance().getDbRef().child("Reminders").child(userZone).child("Sent").push();
                    thierItemsRef.setValue(dic);

                    // The same object is reused. The Sent map is built before it is switched to
                    // Received and given the Sent key and zone.
                    theirReminder.setReminderType(ReminderType.Received);
                    theirReminder.setSentReminderKey(thierItemsRef.getKey());
                    theirReminder.setSentReminderZone(Integer.valueOf(userZone));

                    DatabaseReference receivedItemRef = WelbeLiaApplication.getInsance().getDbRef().child("Reminders").child(userZone).child("Received").push();
                    Map<String, Object> receivedDic = theirReminder.toAnyObject();
                    receivedItemRef.setValue(receivedDic);

                    hideProgressDialog();
                    // finish() only asks the activity to close; the loop still goes on with any
                    // remaining contacts.
                    finish();
                    continue;
                }

                final DatabaseReference dbRef = WelbeLiaApplication.getInsance().getDbRef();
                // Each read below is nested in the previous one so that all of the receiver's
                // values are known before anything is written: trust, timezone, zone,
                // alwaysNotifyOnReminder, urgentTimer, localReminder. Missing values fall back to
                // false, "UTC", false, 10 and false. A missing zone writes nothing for that
                // contact and says the reminder could not be sent.
                DatabaseReference itemsRefSingle = dbRef.child("Users").child(contact.getKey()).child("Friends").child(accountId).child("trusted");
                itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Boolean.parseBoolean gives true only for the text "true", ignoring case,
                        // so any other stored value counts as untrusted.
                        final boolean theirTrust;
                        if (dataSnapshot.getValue() != null) {
                            theirTrust = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                        } else {
                            theirTrust = false;
                        }
                        // trustedDic and receivers belong to this one contact's closure, so each
                        // reminder lists only its own receiver and that receiver's trust.
                        trustedDic.put("trusted", "" + theirTrust);
                        receivers.put(contact.getKey(), trustedDic);

                        DatabaseReference itemsRefSingle = dbRef.child("Users").child(contact.getKey()).child("Settings").child("timezone");
                        itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                String theirTimeZone;
                                if (dataSnapshot.getValue() != null) {
                                    theirTimeZone = dataSnapshot.getValue().toString();
                                } else {
                                    theirTimeZone = "UTC";
                                }

                                // Unlike the self path, which uses formatUtc, the due and creation
                                // dates are written with formatFullDate in the receiver's
                                // timezone.
                                Date date = DateUtils.parseDate(mTxtDateTime.getText().toString());
                                final String reciverDate = DateUtils.formatFullDate(date, theirTimeZone);

                                final String createdDate = DateUtils.formatFullDate(new Date(), theirTimeZone);
                                final String finalTheirTimeZone = theirTimeZone;

                                DatabaseReference itemsRefSingle = dbRef.child("Users").child(contact.getKey()).child("Settings").child("zone");
                                itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.getValue() != null) {
                                            // The zone is parsed from the stored value's text, so
                                            // a value that is not an integer throws here.
                                            final int friendZone = Integer.parseInt(dataSnapshot.getValue().toString());
                                            final int userZone = WelbeLiaApplication.getInsance().getUserZone();

                                            // The timezone is the receiver's, but the zone
                                            // argument is the sender's, because the Sent copy is
                                            // written first under the sender's zone.
                                            TimedReminder theirReminder = new TimedReminder(accountId, contact.getKey(), mTxtTitle.getText().toString(), hasRecurring, mRepeatModes, false, reciverDate, mNotifyOptionValues[mSelectedNotifyOptionIndex], mNotifyOptionValues[mSelectedNotifyOptionIndex2], createdDate, mTxtNote.getText().toString(), mChkConfirmation.isChecked(), false, finalTheirTimeZone, userZone, ReminderType.Sent);
                                            theirReminder.setTimestamp((int) (new Date().getTime() / 1000));
                                            theirReminder.setStatus(ReminderStatus.Sent);
                                            theirReminder.setReceivers(receivers);

                                            final TimedReminder reminder = theirReminder;
                                            DatabaseReference itemsRefSingle = dbRef.child("Users").child(contact.getKey()).child("Settings").child("alwaysNotifyOnReminder");
                                            itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    final boolean theirNotification;
                                                    if (dataSnapshot.getValue() != null) {
                                                        theirNotification = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                                                    } else {
                                                        theirNotification = false;
                                                    }

                                                    DatabaseReference itemsRefSingle = dbRef.child("Users").child(contact.getKey()).child("Settings").child("urgentTimer");
                                                    itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                            // The urgent timer defaults to 10 when the receiver
                                                            // has no stored value.
                                                            int friendTimer = 10;
                                                            if (dataSnapshot.getValue() != null) {
                                                                friendTimer = Integer.parseInt(dataSnapshot.getValue().toString());
                                                            }
                                                            reminder.setReciverUrgentTimer(friendTimer);

                                                            // Notification is requested only when the receiver
                                                            // both has alwaysNotifyOnReminder on and trusts the
                                                            // sender. For example, a receiver with the setting
                                                            // on but trust false gets false.
                                                            reminder.setRequiresNotificationValue(theirNotification && theirTrust);

                                                            DatabaseReference itemsRefSingle = dbRef.child("Users").child(contact.getKey()).child("Settings").child("localReminder");
                                                            itemsRefSingle.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                    boolean localReminder = false;
                                                                    if (dataSnapshot.getValue() != null) {
                                                                        localReminder = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                                                                    }
                                                                    reminder.setLocalReminder(localReminder);

                                                                    // The Sent copy goes under the sender's zone. The
                                                                    // object is then switched to the receiver's zone and
                                                                    // type Received, given the Sent key and zone, and
                                                                    // pushed under Reminders/<friendZone>/Received.
                                                                    DatabaseReference thierItemsRef = WelbeLiaApplication.getInsance().getDbRef().child("Reminders").child(Integer.toString(userZone)).child("Sent").push();
                                                                    Map<String, Object> dic = reminder.toAnyObject();
                                                                    thierItemsRef.setValue(dic);

                                                                    reminder.setZone(friendZone);
                                                                    reminder.setReminderType(ReminderType.Received);
                                                                    reminder.setSentReminderKey(thierItemsRef.getKey());
                                                                    reminder.setSentReminderZone(userZone);

                                                                    DatabaseReference receivedItemRef = WelbeLiaApplication.getInsance().getDbRef().child("Reminders").child(Integer.toString(friendZone)).child("Received").push();
                                                                    Map<String, Object> receivedDic = reminder.toAnyObject();
                                                                    receivedItemRef.setValue(receivedDic);

                                                                    // Each contact's chain finishes the activity once
                                                                    // its writes are issued. With several contacts, the
                                                                    // first chain to complete closes the screen, and the
                                                                    // others still write afterward.
                                                                    hideProgressDialog();
                                                                    AddReminderActivity.this.finish();
                                                                }

                                                                @Override
                                                                public void onCancelled(DatabaseError databaseError) {
                                                                    hideProgressDialog();
                                                                    showToast("The reminder could not be sent.");
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {
                                                            hideProgressDialog();
                                                            showToast("The reminder could not be sent.");
                                                        }
                                                    });

                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    hideProgressDialog();
                                                    showToast("The reminder could not be sent.");
                                                }
                                            });
                                        } else {
                                            hideProgressDialog();
                                            showToast("The reminder could not be sent.");
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        hideProgressDialog();
                                        showToast("The reminder could not be sent.");
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                hideProgressDialog();
                                showToast("The reminder could not be sent.");
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        hideProgressDialog();
                        showToast("The reminder could not be sent.");
                    }
                });
            }
        }
    }

    /**
     * Turns the chosen receivers into contacts keyed by contact key. Groups are expanded into
     * their members from the main activity's group list, and the map merges duplicates. Example:
     * friend A plus a group of A and B gives {A, B}. A group key that matches no group adds
     * nothing.
     */
    private Map<String, EPContact> getAllReceivers() {
        MainActivity mainActivity = WelbeLiaApplication.getInsance().getMainActivity();
        Map<String, EPContact> receivers = new HashMap<>();
        for (Receiver receiver : mSelectedReceivers) {
            if (receiver.getReceiverType() == ReceiverType.Friend) {
                putContact(receivers, receiver.getKey());
            } else {
                for (Group group : mainActivity.getMainGroups()) {
                    if (group.getKey().equals(receiver.getKey())) {
                        for (String member : group.getMembers()) {
                            putContact(receivers, member);
                        }
                        break;
                    }
                }
            }
        }
        return receivers;
    }

    /**
     * The own account id is looked up under the key "0" in the friend items. Keys that are not
     * friend items are skipped, so group members who are not friends receive nothing.
     */
    private void putContact(Map<String, EPContact> receivers, String key) {
        String accountId = PreferenceUtils.getAccountId(AddReminderActivity.this);
        if (key.equals(accountId)) {
            key = "0";
        }
        MainActivity mainActivity = WelbeLiaApplication.getInsance().getMainActivity();
        if (mainActivity.getFriendItems().containsKey(key)) {
            EPContact contact = mainActivity.getFriendItems().get(key);
            receivers.put(contact.getKey(), contact);
        }
    }

    /**
     * Runs the checks in order: receivers, then title, then date text, then time. The first
     * failing check shows a toast, focuses its field and returns false. The time must be more than
     * 5 minutes ahead (1000 * 60 * 5 = 300000 ms); a date 4 minutes ahead (240000 ms) is rejected.
     */
    private boolean verifyInputes() {
        if (mSelectedReceivers.size() <= 0) {
            AddReminderActivity.this.showToast("Please select a contact or group.");
            mTxtTo.requestFocus();
        } else if (TextUtils.isEmpty(mTxtTitle.getText().toString())) {
            AddReminderActivity.this.showToast("Please add a reminder's title.");
            mTxtTitle.requestFocus();
        } else if (TextUtils.isEmpty(mTxtDateTime.getText().toString())) {
            AddReminderActivity.this.showToast("Please specify the reminder's date and time.");
            mTxtDateTime.requestFocus();
        } else if (TextUtils.isEmpty(mTxtDateTime.getText().toString())) {
            AddReminderActivity.this.showToast("Please specify the reminder's date and time.");
            mTxtDateTime.requestFocus();
        } else {
            Date reminderDateTime = DateUtils.parseDate(mTxtDateTime.getText().toString());
            // An unparsable date also fails. The rule is skipped when the date field has no key
            // listener, which is how disableInputs marks a read-only date.
            if ((reminderDateTime == null || reminderDateTime.getTime() - new Date().getTime() < 1000 * 60 * 5) && mTxtDateTime.getKeyListener() != null) {
                AddReminderActivity.this.showToastLong("Select a reminder date and time that is more than 5 minutes in the future.");
                mTxtDateTime.requestFocus();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Lists every friend item as a Friend receiver, with the own account renamed "Me", followed by
     * every main group as a Group receiver. The autocomplete adapter and the intent preselection
     * search this list.
     */
    private List<Receiver> getAvailRecievers() {
        List<Receiver> receivers = new ArrayList<>();
        String accountId = PreferenceUtils.getAccountId(AddReminderActivity.this);
        MainActivity mainActivity = WelbeLiaApplication.getInsance().getMainActivity();
        for (EPContact contact : mainActivity.getFriendItems().values()) {
            Receiver receiver = new Receiver(contact.getDisplayName(), contact.getKey(), ReceiverType.Friend);
            if (accountId.equals(receiver.getKey())) {
                receiver.setName("Me");
            }
            receivers.add(receiver);
        }
        for (Group group : mainActivity.getMainGroups()) {
            Receiver receiver = new Receiver(group.getName(), group.getKey(), ReceiverType.Group);
            receivers.add(receiver);
        }
        return receivers;
    }

    /**
     * Opens the multi-choice notice dialog with the current choices ticked. The second index is
     * ticked only when above 0. The dialog tag pick_notification is the one onItemsSelected
     * matches.
     */
    @Click({R.id.lblNotification, R.id.ibNotification})
    protected void lblNotification_OnClick() {
        NotificationDialog dlgNotification = new NotificationDialog();
        Bundle args = new Bundle();
        boolean[] checkedItems = new boolean[mNotifyOptionValues.length];
        checkedItems[mSelectedNotifyOptionIndex] = true;
        if (mSelectedNotifyOptionIndex2 > 0) {
            checkedItems[mSelectedNotifyOptionIndex2] = true;
        }
        args.putBooleanArray("checkedItems", checkedItems);
        dlgNotification.setArguments(args);
        dlgNotification.show(getSupportFragmentManager(), getResources().getString(R.string.pick_notification));
        Log.d(TAG, "lblNotification_OnClick");
    }

    @Override
    public void onItemClick(String tag, int item) {
        // A single choice from a list dialog tagged "Notification" replaces only the primary
        // option. The label then shows that option alone, while the second index is left as it
        // was.
        if ("Notification".equals(tag)) {
            mSelectedNotifyOptionIndex = item;
            mLblNotification.setText(mNotifyOptionTexts[mSelectedNotifyOptionIndex]);
        }
    }

    @Click({R.id.lblRepeatSummary, R.id.ibRepeat})
    protected void lblRepeatSummary_OnClick() {
        RepeatDialog dlgRepeatDialog = new RepeatDialog();
        Bundle args = new Bundle();
        // The dialog starts from the current repeat flags; its result comes back through
        // onItemsSelected under the pick_repeat tag.
        args.putBooleanArray("checkedItems", mRepeatModes);
        dlgRepeatDialog.setArguments(args);
        dlgRepeatDialog.show(getSupportFragmentManager(), getResources().getString(R.string.pick_repeat));
    }

    /**
     * Handles both multi-choice dialogs, telling them apart by tag. For repeat, it copies as many
     * flags as mRepeatModes holds, so the returned array must be at least that long. For
     * notifications, the first checked index becomes primary and the last later checked index
     * becomes the second.
     */
    @Override
    public void onItemsSelected(String tag, boolean[] checkedItems) {
        Log.d(TAG, tag + " : " + checkedItems);
        if (getResources().getString(R.string.pick_repeat).equals(tag)) {
            for (int i = 0; i < mRepeatModes.length; i++) {
                mRepeatModes[i] = checkedItems[i];
            }

            String frequencyText = getFrequencyText(mRepeatModes);
            mLblRepeatSummary.setText(frequencyText);
        } else if (getResources().getString(R.string.pick_notification).equals(tag)) {
            // Example: ticks at 1, 3 and 4 give primary 1 and second 4, because each later tick
            // overwrites the second; the label reads text[4] + ", " + text[1]. With no ticks, both
            // indexes are 0, and the label is text[0].
            mSelectedNotifyOptionIndex = 0;
            mSelectedNotifyOptionIndex2 = 0;
            boolean firstSet = false;
            for (int i = 0; i < mNotifyOptionValues.length; i++) {
                if (checkedItems[i]) {
                    if (firstSet) {
                        mSelectedNotifyOptionIndex2 = i;
                    } else {
                        mSelectedNotifyOptionIndex = i;
                        firstSet = true;
                    }
                }
            }

            String selectedNotifyOptionText = "";
            if (mSelectedNotifyOptionIndex2 > 0) {
                selectedNotifyOptionText = mNotifyOptionTexts[mSelectedNotifyOptionIndex2] + ", ";
            }
            selectedNotifyOptionText = selectedNotifyOptionText + mNotifyOptionTexts[mSelectedNotifyOptionIndex];
            mLblNotification.setText(selectedNotifyOptionText);
        }
    }

    /**
     * Summarises the repeat flags. Yearly wins over monthly, and monthly over any day pattern. All
     * seven days give daily, Monday to Friday only give weekdays, and Saturday plus Sunday only
     * give weekends. Any other mix gives the checked days' short names from
     * reminder_repeat_summary, joined by spaces. No flags at all give the "never" text, which
     * updateReminder and addNewReminder compare against to set recurrence.
     */
    private String getFrequencyText(boolean[] checkedItems) {
        String frequencyText;
        if (checkedItems[8]) {
            frequencyText = getResources().getString(R.string.repeat_yearly);
        } else if (checkedItems[7]) {
            frequencyText = getResources().getString(R.string.repeat_monthly);
        } else if (checkedItems[0] && checkedItems[1] && checkedItems[2] && checkedItems[3] && checkedItems[4] && checkedItems[5] && checkedItems[6]) {
            frequencyText = getResources().getString(R.string.repeat_daily);
        } else if (!checkedItems[0] && checkedItems[1] && checkedItems[2] && checkedItems[3] && checkedItems[4] && checkedItems[5] && !checkedItems[6]) {
            frequencyText = getResources().getString(R.string.repeat_weekdays);
        } else if (checkedItems[0] && !checkedItems[1] && !checkedItems[2] && !checkedItems[3] && !checkedItems[4] && !checkedItems[5] && checkedItems[6]) {
            frequencyText = getResources().getString(R.string.repeat_weekends);
        } else {
            String theFreq = "";
            String[] repeatSummaryValues = getResources().getStringArray(R.array.reminder_repeat_summary);
            for (int i = 0; i <= 6; i++) {
                if (checkedItems[i]) {
                    theFreq += repeatSummaryValues[i] + " ";
                }
            }
            if (!TextUtils.isEmpty(theFreq)) {
                // Example: Monday and Wednesday checked give summary[1] + " " + summary[3] + " ",
                // and the substring removes the trailing space.
                theFreq = theFreq.substring(0, theFreq.length() - 1);
            } else {
                theFreq = getResources().getString(R.string.repeat_never);
            }
            frequencyText = theFreq;
        }
        return frequencyText;
    }
}
