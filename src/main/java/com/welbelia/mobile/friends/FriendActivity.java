/*
 * Shows one contact's profile, built from the EPContact, ProfileType and optional Group passed as
 * intent extras, and acts on it through the Firebase database. initViews fills in the name, key,
 * friend-since date and avatar only for the Friend and GroupFriend types, and wires the trusted
 * switch to write the friend's trusted flag. The delete button's meaning depends on the type. For
 * a friend, removal goes through the application. For a group member, the button's label records
 * whether the next tap leaves or re-adds, and leaveGroup and addToGroup flip that label after
 * rewriting the group's member list. Send reminder opens the reminder screen addressed to this
 * contact.
 */
package com.welbelia.mobile.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.afollestad.aesthetic.AestheticActivity;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;
import com.welbelia.mobile.MainActivity;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.FriendStatus;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.model.NewReminderType;
import com.welbelia.mobile.model.ProfileType;
import com.welbelia.mobile.model.UserInfo;
import com.welbelia.mobile.reminders.AddReminderActivity_;
import com.welbelia.mobile.util.DateUtils;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_friend)
public class FriendActivity extends AestheticActivity {

	private static final String TAG = FriendActivity.class.getSimpleName();

	@ViewById(R.id.imgAvatar)
	protected ImageView mImgAvatar;

	@ViewById(R.id.lblHeadName)
	protected TextView mLblHeadName;

	@ViewById(R.id.lblPhone)
	protected TextView mLblPhone;

	@ViewById(R.id.lblFriendSince)
	protected TextView mLblFriendSince;

	@ViewById(R.id.chkTrusted)
	protected SwitchCompat mChkTrusted;

	@ViewById(R.id.btnSendReminder)
	protected Button mBtnSendReminder;

	@ViewById(R.id.panDetails)
	protected LinearLayout mPanDetails;

	@ViewById(R.id.panDelete)
	protected LinearLayout mPanDelete;

	@ViewById(R.id.btnDelete)
	protected Button mBtnDelete;

	/**
	 * Contact being shown; its key is both the text in the phone label and the child key in
	 * database paths.
	 */
	private EPContact mContact;
	/**
	 * Selects which fields are filled in and what the delete button does; any other value leaves
	 * the layout as inflated.
	 */
	private ProfileType mProfileType;
	private boolean mViewInited;
	/**
	 * Used only by the GroupFriend actions; leaveGroup and addToGroup replace its member list
	 * locally after each write.
	 */
	private Group mGroup;

	@AfterViews
	protected void initViews() {
		if (!mViewInited) {
			mViewInited = true;

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// take(1) applies the current primary colour once.
			Aesthetic.get().colorPrimary().take(1).subscribe(new Consumer<Integer>() {
				@Override
				public void accept(@NonNull Integer color) throws Exception {
					mBtnSendReminder.setTextColor(color);
				}
			});

			mGroup = (Group) getIntent().getSerializableExtra(Group.class.getName());
			mContact = (EPContact) getIntent().getSerializableExtra(EPContact.class.getName());
			mProfileType = (ProfileType) getIntent().getSerializableExtra(ProfileType.class.getName());
			StorageReference storageRef = ((WelbeLiaApplication) getApplication()).getStorageRef();

			// Any other profile type leaves every view at its layout default.
			if (mProfileType == ProfileType.Friend || mProfileType == ProfileType.GroupFriend) {
				mLblHeadName.setVisibility(View.GONE);

				mLblPhone.setText(mContact.getKey());

				String currentAccountId = PreferenceUtils.getAccountId(this);
				// On the user's own profile, trust can't be changed and deletion is hidden.
				if (currentAccountId.equals(mContact.getKey())) {
					getSupportActionBar().setTitle("Me");

					mChkTrusted.setEnabled(false);
					mChkTrusted.setChecked(true);

					mPanDelete.setVisibility(View.GONE);
				} else {
					String displayName = mContact.getDisplayName();
					if (!TextUtils.isEmpty(displayName)) {
						getSupportActionBar().setTitle(displayName);
					} else {
						getSupportActionBar().setTitle("WelbeLia User");
					}

					MainActivity mainActivity = ((WelbeLiaApplication) getApplication()).getMainActivity();
					// Trusted state comes from the main screen's trusted map, keyed by contact
					// key. It is set before the listener below is attached, so this initial check
					// writes nothing.
					if (mainActivity.getTrustedItems().containsKey(mContact.getKey())) {
						mChkTrusted.setChecked(true);
					} else {
						mChkTrusted.setChecked(false);
					}
				}

				if (mProfileType == ProfileType.Friend) {
					mBtnDelete.setText(getResources().getString(R.string.text_delete_friend));
				} else if (mProfileType == ProfileType.GroupFriend) {
					mBtnDelete.setText(getResources().getString(R.string.text_leave_group));
					// For a group member, the panel shows for everyone except the user, so the
					// user can't remove themselves here.
					mPanDelete.setVisibility(currentAccountId.equals(mContact.getKey()) ? View.GONE : View.VISIBLE);
				}

				// A missing or unparseable date leaves the label empty; otherwise the date is
				// shown in the current user's time zone.
				Date date = DateUtils.parseUtcDate(mContact.getFriendDate());
				if (date != null) {
					String timeZoneId = ((WelbeLiaApplication) getApplication()).getCurrentUserInfo().getTimezone();
					mLblFriendSince.setText(DateUtils.formatShort(date, timeZoneId));
				} else {
					mLblFriendSince.setText("");
				}

				// Avatar loading and saving of the trusted switch apply only to confirmed friends.
				if (mContact.getFriendStatus() == FriendStatus.FTFriend) {
					UserInfo currentUserInfo = ((WelbeLiaApplication) getApplication()).getCurrentUserInfo();

					// The user's own avatar comes from the cached profile bytes when present, so
					// nothing is downloaded.
					if (currentAccountId.equals(mContact.getKey()) && currentUserInfo.getAvatar() != null) {
						byte[] bytes = currentUserInfo.getAvatar();
						Glide.with(this).load(bytes).into(mImgAvatar);
					} else {
						// Downloads userAvatars/<key>.png with the number as the maximum byte
						// count. Firebase Storage fails the task rather than return a larger file,
						// and only success is handled, so the image view keeps its default if the
						// download fails.
						storageRef.child(String.format("userAvatars/%s.png", mContact.getKey())).getBytes(1067008L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
							@Override
							public void onSuccess(byte[] bytes) {
								// Image loading errors are logged, not rethrown.
								try {
									Glide.with(FriendActivity.this).load(bytes).into(mImgAvatar);
								} catch (Exception e) {
									Log.d(TAG, e.getMessage() + "\r\n" + e);
								}
							}
						});
					}

					mChkTrusted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							Log.d(TAG, "onCheckedChanged checked: " + isChecked);

							// Each toggle writes Users/<account>/Friends/<contact key>/trusted;
							// the user's own profile never writes.
							if (!currentAccountId.equals(mContact.getKey())) {
								DatabaseReference ref = ((WelbeLiaApplication) getApplication()).getDbRef();
								DatabaseReference itemsRefTrusted = ref.child("Users").child(currentAccountId).child("Friends").child(mContact.getKey()).child("trusted");
								itemsRefTrusted.setValue(isChecked);
							}
						}
					});
				} else {
					// A contact that isn't a confirmed friend can't be deleted here, and with no
					// listener attached, toggling the switch saves nothing.
					if (mProfileType == ProfileType.Friend) {
						mPanDelete.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Adds nothing to the default teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Click(R.id.btnSendReminder)
	protected void btnSendReminder_OnClick() {
		sendReminder(mContact);
	}

	@Click(R.id.btnDelete)
	protected void btnDelete_OnClick() {
		// Friend removal, including its confirmation, is handled by the application.
		if (mProfileType == ProfileType.Friend) {
			WelbeLiaApplication app = (WelbeLiaApplication) getApplication();
			app.confirmRemoveFriend(this, mContact);
		} else if (mProfileType == ProfileType.GroupFriend) {
			// The label is the only state that tells leave from re-add. It starts as leave and is
			// flipped by leaveGroup and addToGroup.
			if (getResources().getString(R.string.text_leave_group).equals(mBtnDelete.getText().toString())) {
				confirmLeaveGroup(mContact);
			} else {
				addToGroup(mContact);
			}
		}
	}

	/**
	 * Opens the new reminder screen addressed to this contact.
	 */
	private void sendReminder(EPContact contact) {
		Intent newReminderActivityIntent = new Intent(FriendActivity.this, AddReminderActivity_.class);
		// The reminder type tells the reminder screen to address the new reminder to the attached
		// contact.
		newReminderActivityIntent.putExtra(NewReminderType.class.getName(), NewReminderType.sendToFriend);
		newReminderActivityIntent.putExtra(EPContact.class.getName(), contact);

		startActivity(newReminderActivityIntent);
	}

	private void confirmLeaveGroup(final EPContact contact) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage("Do you want to remove this friend??")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Log.d(TAG, "OK clicked");

						// Only OK removes the contact; Cancel just logs and closes the dialog.
						leaveGroup(contact);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Log.d(TAG, "Cancel clicked");
					}
				}).create();

		dialog.show();
	}

	private void leaveGroup(EPContact contact) {
		List<String> members = new ArrayList<>();
		// Keeps every member except the contact and drops every copy of its key; for example,
		// members [a, b, c] without b become [a, c].
		for (String member : mGroup.getMembers()) {
			if (!contact.getKey().equals(member)) {
				members.add(member);
			}
		}

		String currentAccountId = PreferenceUtils.getAccountId(this);
		DatabaseReference ref = ((WelbeLiaApplication) getApplication()).getDbRef();
		DatabaseReference thierItemsRef = ref.child("Users").child(currentAccountId).child("Groups").child(mGroup.getKey()).child("members");
		// Overwrites the stored member list, then mirrors it into mGroup so a later addToGroup
		// starts from the new list.
		thierItemsRef.setValue(members);

		mGroup.setMembers(members);
		// With the label flipped, the next tap re-adds the contact.
		mBtnDelete.setText(getResources().getString(R.string.text_add_to_group));

		String displayName = contact.getDisplayName();
		// Falls back to the key when the contact has no display name.
		if (TextUtils.isEmpty(displayName)) {
			displayName = contact.getKey();
		}

		String message = String.format("%s was removed from %s", displayName, mGroup.getName());
		showToast(message);
	}

	private void addToGroup(EPContact contact) {
		// Copies the local member list and appends the key at the end; for example, [a, c] plus b
		// becomes [a, c, b].
		List<String> members = new ArrayList<String>(mGroup.getMembers());
		members.add(contact.getKey());

		String currentAccountId = PreferenceUtils.getAccountId(this);
		DatabaseReference ref = ((WelbeLiaApplication) getApplication()).getDbRef();
		DatabaseReference thierItemsRef = ref.child("Users").child(currentAccountId).child("Groups").child(mGroup.getKey()).child("members");
		// Replaces the whole stored list at the same path that leaveGroup writes.
		thierItemsRef.setValue(members);

		mGroup.setMembers(members);
		// Restores the leave label, so the next tap asks for confirmation again.
		mBtnDelete.setText(getResources().getString(R.string.text_leave_group));
	}

	@UiThread
	protected void showToast(String message) {
		UIUtils.showToast(this, message);
	}
}
