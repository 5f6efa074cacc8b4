/*
 * Shows a fixed twelve-row settings list of a profile header, group titles, switches, dropdowns
 * and hint rows, and writes changes back through the WelbeLiaApplication singleton by calling a
 * setter and then the matching set...Settings method. Row taps go through pick, which opens the
 * profile screen, a ListDialog or a SoundSelector tagged with a title string. Those dialogs call
 * back into onItemClick or onItemsSelected, which look up the chosen value, store it and call
 * notifyDataSetChanged so getView redraws the summaries from the application's current values. The
 * positions used in pick and getView must stay in step with each other and with getCount. An
 * avatar change event from EventBus, or the fragment being shown again, also triggers a redraw.
 */
package com.welbelia.mobile.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.ListDialog;
import com.welbelia.mobile.ListDialogListener;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsFragment extends Fragment implements ListDialogListener, SoundSelector.SoundSelectorListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private ListView mLstSettings;
    private EfficientAdapter mLstSettingsAdapter = null;
    /**
     * mTimerOptions, mHistoryRetentionOptions and mThemes are indexed by the which value that
     * onItemClick receives, so each must line up in order and length with the options of the
     * dialog carrying the matching tag.
     */
    private int[] mTimerOptions;
    private String[] mThemes;
    private int[] mHistoryRetentionOptions;
    /**
     * Filled from TimeZone.getAvailableIDs(); the timezone dialog lists these IDs in the same
     * order, so a chosen index maps straight back to an ID.
     */
    private String[] mTimeZoneIds;
    /**
     * Only the first and last entries are used: the last stands for the outstanding-repeat switch
     * being on, the first for off.
     */
    private int[] mOutstandingRepeatOptions;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Arrays are loaded here, once per created view, because getResources() needs the fragment
        // to be attached, which is not yet true when fields are initialised.
        mTimerOptions = getResources().getIntArray(R.array.setting_timer_options);
        mHistoryRetentionOptions = getResources().getIntArray(R.array.setting_history_retention_options);
        mTimeZoneIds = TimeZone.getAvailableIDs();
        mThemes = getResources().getStringArray(R.array.themes);
        mOutstandingRepeatOptions = getResources().getIntArray(R.array.outstanding_repeat_option_values);

        mLstSettings = (ListView) rootView.findViewById(R.id.lstSettings);
        // A transparent cache color hint lets the list background show through while scrolling.
        mLstSettings.setCacheColorHint(Color.TRANSPARENT);
        // The adapter is an inner class so getView can call displayAvatar and read this fragment's
        // option arrays and resources.
        mLstSettingsAdapter = new EfficientAdapter(getActivity().getLayoutInflater());
        mLstSettings.setAdapter(mLstSettingsAdapter);
        mLstSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(position);
            }
        });

        // Registered once per created view and unregistered in onDestroyView, so onEvent only runs
        // while the list exists; greenrobot EventBus throws if the same subscriber is registered
        // twice without an unregister in between.
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshing on becoming visible makes every row re-read the application's current values,
        // which may have changed while the fragment was hidden.
        if (!hidden) {
            // The null check covers a call that arrives before onCreateView has built the adapter.
            if(mLstSettingsAdapter != null) {
                mLstSettingsAdapter.notifyDataSetChanged();
            }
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
        // Only this event name causes a redraw; the profile row then calls displayAvatar again,
        // which uses the avatar held in the current UserInfo.
        if ("AvatarDidChangeNotification".equals(event.getEvent())) {
            if (mLstSettingsAdapter != null) {
                mLstSettingsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Position numbers match the rows built in getView: 0 is the profile, 6 the notification
     * sound, 8 the theme and 10 the timezone; taps on any other row, including hints, group titles
     * and switch rows, do nothing here.
     */
    private void pick(int position) {

        if (position == 0) {
            Intent intent = new Intent(getActivity(), ProfileActivity_.class);
            startActivity(intent);
        } else if (position == 6) {
            // Create and show the dialog.
            SoundSelector dialog = new SoundSelector();
            Bundle args = new Bundle();
            // The current sound name is passed so the dialog can preselect it; onItemsSelected
            // later receives the final choice.
            args.putString("selectedItem", WelbeLiaApplication.getInsance().getNotificationSound());
            dialog.setArguments(args);
            // Setting the listener before show means SoundSelector.onAttach finds it already set
            // and does not require the host activity to implement SoundSelectorListener.
            dialog.setListener(this);
            dialog.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.title_setting_notification_sound));
        } else if (position == 8) {
            ListDialog dialog = new ListDialog();
            dialog.setOptions("Select Theme", mThemes, this);
            // The tag must equal R.string.title_setting_theme because onItemClick compares it with
            // that string to tell which dialog answered.
            dialog.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.title_setting_theme));
        } else if (position == 10) {
            ListDialog dialog = new ListDialog();
            // The copy keeps the order of mTimeZoneIds, so the index returned to onItemClick maps
            // back to the same ID.
            String[] items = new String[mTimeZoneIds.length];
            for (int i=0; i<mTimeZoneIds.length; i++) {
                items[i] = mTimeZoneIds[i];
            }
            dialog.setOptions("Select Timezone", items, this);
            dialog.show(getActivity().getSupportFragmentManager(), getResources().getString(R.string.title_setting_timezone));
        }
    }


    @Override
    public void onItemClick(String tag, int which) {
        // The branch is chosen by comparing the dialog tag with the title strings used when each
        // dialog was shown, and an unmatched tag changes nothing; which then indexes that branch's
        // array, so picking the third theme gives which 2 and mThemes[2].
        if (getResources().getString(R.string.title_setting_timer).equals(tag)) {
            int timer = mTimerOptions[which];
            WelbeLiaApplication.getInsance().setUrgentTimer(timer);
            // Each branch first sets the value on the application object, then calls the matching
            // set...Settings method, then refreshes the list so the row summary re-reads the
            // value.
            WelbeLiaApplication.getInsance().setUrgentTimmerSettings();
            mLstSettingsAdapter.notifyDataSetChanged();
        } else if (getResources().getString(R.string.title_setting_timezone).equals(tag)) {
            String timeZoneId = mTimeZoneIds[which];
            // The timezone is kept on the current UserInfo, the same field that row 10 shows as
            // its summary.
            WelbeLiaApplication.getInsance().getCurrentUserInfo().setTimezone(timeZoneId);
            WelbeLiaApplication.getInsance().setTimezoneSettings();
            mLstSettingsAdapter.notifyDataSetChanged();
        } else if (getResources().getString(R.string.title_setting_history_retention).equals(tag)) {
            int historyRetention = mHistoryRetentionOptions[which];
            WelbeLiaApplication.getInsance().setHistoryRetention(historyRetention);
            WelbeLiaApplication.getInsance().setHistoryRetentionSettings();
            mLstSettingsAdapter.notifyDataSetChanged();
        } else if (getResources().getString(R.string.title_setting_theme).equals(tag)) {
            String theme = mThemes[which];
            // The theme is applied to the UI before it is stored on the application object.
            UIUtils.applyTheme(getContext(), theme);
            WelbeLiaApplication.getInsance().setSelectedTheme(theme);
            WelbeLiaApplication.getInsance().setThemeSettings();
            mLstSettingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the avatar already held in UserInfo when there is one; otherwise downloads
     * userAvatars/<accountId>.png from Firebase Storage, shows it with Glide and stores the bytes
     * in UserInfo so later redraws skip the download.
     */
    private void displayAvatar(final ImageView imgAvatar) {
        UserInfo currentUserInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();
        if (currentUserInfo.getAvatar() != null) {
            imgAvatar.setImageDrawable(currentUserInfo.getAvatarDrawable());
        } else {
            StorageReference storageRef = WelbeLiaApplication.getInsance().getStorageRef();

            final String currentAccountId = PreferenceUtils.getAccountId(getActivity());
            // getBytes takes the largest download size it will accept, in bytes; only success is
            // handled, so a failed or oversized download leaves the image view as it was inflated.
            storageRef.child(String.format("userAvatars/%s.png", currentAccountId)).getBytes(1067008L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {
                    // The application context, since the screen may be gone by now.
                    Glide.with(WelbeLiaApplication.getInsance()).load(bytes).into(imgAvatar);
                    // Storing the bytes makes the next getView for row 0 take the cached branch
                    // above.
                    WelbeLiaApplication.getInsance().getCurrentUserInfo().setAvatar(bytes);
                }
            });
        }
    }

    @Override
    public void onItemsSelected(String tag, String selectedItem) {
        // The tag is not checked; in this class the callback only comes from the sound dialog
        // opened in pick, and the refresh updates the summary of row 6.
        WelbeLiaApplication.getInsance().setNotificationSound(selectedItem);
        WelbeLiaApplication.getInsance().setNotificationSoundSettings();
        mLstSettingsAdapter.notifyDataSetChanged();
    }


    /**
     * Builds each row from its position rather than from a data list; getItem and getItemId simply
     * return the position.
     */
    public class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(LayoutInflater inflater) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // Fixed row count; it must equal the highest position handled in getView plus one, or
            // the extra positions would return the passed convertView unfilled.
            return 12;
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

            // Each call inflates a new row and overwrites convertView, so rows of different
            // layouts are never reused for one another and the switch listeners are attached to a
            // fresh view each time.
            if (position == 0) {
                convertView = mInflater.inflate(R.layout.row_setting_profile, null);
                final ImageView imgAvatar = (ImageView)convertView.findViewById(R.id.imgAvatar);

                TextView lblHeadName = (TextView)convertView.findViewById(R.id.lblHeadName);
                UserInfo currentUserInfo = WelbeLiaApplication.getInsance().getCurrentUserInfo();
                // Shows first and last name joined by one space.
                lblHeadName.setText(String.format("%s %s", currentUserInfo.getFirstName(), currentUserInfo.getLastName()));

                displayAvatar(imgAvatar);

            } else if (position == 1) {
                convertView = mInflater.inflate(R.layout.row_setting_group_title, null);

                TextView lblGroupTitle = (TextView)convertView.findViewById(R.id.lblGroupTitle);
                lblGroupTitle.setText(getResources().getString(R.string.title_setting_notification_group));
            } else if (position == 2) {
                convertView = mInflater.inflate(R.layout.row_setting_switch, null);

                ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
                TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
                final SwitchCompat chkSwitch = (SwitchCompat)convertView.findViewById(R.id.chkSwitch);

                imgIcon.setImageResource(R.drawable.setting_notification_on_off);
                lblTitle.setText(getResources().getString(R.string.title_setting_notification_new));
                UIUtils.setSwitchColor(chkSwitch);
                // setChecked runs before the listener is attached, so restoring the stored state
                // does not fire onCheckedChanged and write the same value back.
                chkSwitch.setChecked(WelbeLiaApplication.getInsance().isNotificationOn());
                chkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        WelbeLiaApplication.getInsance().setNotificationOn(checked);
                        WelbeLiaApplication.getInsance().setNotificationSettings();
                    }
                });

            } else if (position == 3) {
                convertView = mInflater.inflate(R.layout.row_setting_hint, null);

                TextView lblHint = (TextView)convertView.findViewById(R.id.lblHint);
                lblHint.setText(getResources().getString(R.string.hint_setting_notification_new));
            } else if (position == 4) {
                convertView = mInflater.inflate(R.layout.row_setting_switch, null);

                ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
                TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
                final SwitchCompat chkSwitch = (SwitchCompat)convertView.findViewById(R.id.chkSwitch);

                imgIcon.setImageResource(R.drawable.setting_notification_on_off);
                lblTitle.setText(getResources().getString(R.string.title_setting_notification_outstanding));
                UIUtils.setSwitchColor(chkSwitch);
                // The switch reads as on only when the stored repeat count equals the last option.
                chkSwitch.setChecked(WelbeLiaApplication.getInsance().getCurrOutstandingRepeat()
                        == mOutstandingRepeatOptions[mOutstandingRepeatOptions.length-1]);
                chkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // On stores the last option and off the first; with an array such as {0,
                        // 1, 3}, on stores 3, off stores 0, and a stored 1 shows the switch as
                        // off.
                        int repeatTimes = checked ? mOutstandingRepeatOptions[mOutstandingRepeatOptions.length-1]
                                : mOutstandingRepeatOptions[0];
                        WelbeLiaApplication.getInsance().setCurrOutstandingRepeat(repeatTimes);
                        WelbeLiaApplication.getInsance().setOutstandingRepeatSettings();
                    }
                });

            } else if (position == 5) {
                convertView = mInflater.inflate(R.layout.row_setting_hint, null);

                TextView lblHint = (TextView)convertView.findViewById(R.id.lblHint);
                lblHint.setText(getResources().getString(R.string.hint_setting_notification_outstanding));
            } else if (position == 6) {
                convertView = mInflater.inflate(R.layout.row_setting_dropdown, null);

                ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
                TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
                TextView lblSummary = (TextView)convertView.findViewById(R.id.lblSummary);

                imgIcon.setImageResource(R.drawable.setting_notification_sound);
                lblTitle.setText(getResources().getString(R.string.title_setting_notification_sound));
                // Shows the stored sound name, which onItemsSelected updates.
                lblSummary.setText(WelbeLiaApplication.getInsance().getNotificationSound());
            } else if (position == 7) {
                // This row carries both the sound hint and the title of the next group, so the
                // application group has no title row of its own.
                convertView = mInflater.inflate(R.layout.row_setting_hint_group_title, null);

                TextView lblHint = (TextView)convertView.findViewById(R.id.lblHint);
                lblHint.setText(getResources().getString(R.string.hint_setting_notification_sound));

                TextView lblGroupTitle = (TextView)convertView.findViewById(R.id.lblGroupTitle);
                lblGroupTitle.setText(getResources().getString(R.string.title_setting_application_group));
            } else if (position == 8) {
                convertView = mInflater.inflate(R.layout.row_setting_dropdown, null);

                ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
                TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
                TextView lblSummary = (TextView)convertView.findViewById(R.id.lblSummary);

                imgIcon.setImageResource(R.drawable.setting_theme);
                lblTitle.setText(getResources().getString(R.string.title_setting_theme));
                lblSummary.setText(WelbeLiaApplication.getInsance().getSelectedTheme());
            } else if (position == 9) {
                convertView = mInflater.inflate(R.layout.row_setting_hint, null);

                TextView lblHint = (TextView)convertView.findViewById(R.id.lblHint);
                lblHint.setText(getResources().getString(R.string.hint_setting_theme));
            } else if (position == 10) {
                convertView = mInflater.inflate(R.layout.row_setting_dropdown, null);

                ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
                TextView lblTitle = (TextView)convertView.findViewById(R.id.lblTitle);
                TextView lblSummary = (TextView)convertView.findViewById(R.id.lblSummary);

                imgIcon.setImageResource(R.drawable.setting_timezone);
                lblTitle.setText(getResources().getString(R.string.title_setting_timezone));
                // Reads the timezone from the current UserInfo, the field that onItemClick sets.
                lblSummary.setText(WelbeLiaApplication.getInsance().getCurrentUserInfo().getTimezone());
            } else if (position == 11) {
                convertView = mInflater.inflate(R.layout.row_setting_hint, null);

                TextView lblHint = (TextView)convertView.findViewById(R.id.lblHint);
                lblHint.setText(getResources().getString(R.string.hint_setting_timezone));
            }

            return convertView;
        }
    }

}
