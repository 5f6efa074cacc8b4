/*
 * Lets the user choose which friends belong to a group passed in the intent, then writes the
 * chosen keys to that group's members node in the Firebase database. initViews turns the friend
 * map into a list, binds it to a multiple-choice ListView through the inner adapter, and
 * pre-checks the rows of current members, which the adapter then locks. A search view hosts a
 * SearchableFriendChooser fragment. Typed text is posted on the EventBus, the fragment reports its
 * picks through onSelectedFriendsChanged, and finishing the search checks those rows. The Done
 * menu item turns the checked row ids, which are list indexes, back into contact keys and saves
 * them.
 */
package com.welbelia.mobile.friends;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.afollestad.aesthetic.AestheticActivity;
import com.google.firebase.database.DatabaseReference;
import com.welbelia.mobile.Config;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

import xyz.sahildave.widget.SearchViewLayout;

@EActivity(R.layout.activity_add_group_friend)
public class AddGroupFriendActivity extends AestheticActivity implements SearchableFriendChooser.OnFragmentInteractionListener {

	private static final String TAG = AddGroupFriendActivity.class.getSimpleName();

	/**
	 * Adapter over mFilteredContacts; its item ids are the list indexes that saveInfo maps back to
	 * contacts.
	 */
	private EfficientAdapter mLstFriendsAdapter;

	@ViewById(R.id.lstFriends)
	protected ListView mLstFriends;
	/**
	 * Holds the keys last reported by the chooser fragment; each callback replaces the whole set
	 * rather than merging into it.
	 */
	private HashSet<String> mSelectedFriends = new HashSet<>();
	/**
	 * Row position, checked state and item id all index into this one list, so it must stay the
	 * same instance and order while the screen is open.
	 */
	private List<EPContact> mFilteredContacts;
	/**
	 * Group read from the intent; its member keys decide which rows start checked and which rows
	 * are locked.
	 */
	private Group mGroup;

	/**
	 * Guards initViews so the toolbar, listeners and empty view are set up only once, even if the
	 * method runs again.
	 */
	private boolean mViewInited;

	@AfterViews
	protected void initViews() {
		if (!mViewInited) {
			mViewInited = true;

			// Read before the member-check loop below, which dereferences mGroup.
			mGroup = (Group) getIntent().getSerializableExtra(Group.class.getName());

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			final SearchViewLayout searchViewLayout = (SearchViewLayout) findViewById(R.id.search_view_container);

			// The chooser fragment is shown only while the search box is expanded.
			searchViewLayout.setExpandedContentSupportFragment(this, SearchableFriendChooser.newInstance());
			searchViewLayout.handleToolbarAnimation(toolbar);
			searchViewLayout.setCollapsedHint("Search...");
			searchViewLayout.setExpandedHint("Search...");
			// Finishing a search collapses the box and merges the chooser's picks into the list's
			// checked rows.
			searchViewLayout.setSearchListener(new SearchViewLayout.SearchListener() {
				@Override
				public void onFinished(String searchKeyword) {
					searchViewLayout.collapse();

					addNewlySelectedFrieds();
				}
			});

			searchViewLayout.setSearchBoxListener(new SearchViewLayout.SearchBoxListener() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					Log.d(TAG, "beforeTextChanged: " + s + "," + start + "," + count + "," + after);
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Log.d(TAG, "onTextChanged: " + s + "," + start + "," + before + "," + count);
				}

				@Override
				public void afterTextChanged(Editable s) {
					Log.d(TAG, "afterTextChanged: " + s);

					// Each edit broadcasts the full current text, not the change, under this
					// notification name.
					EventBus.getDefault().post(new EventBusEvent("FriendChooserSearchTextChangedNotification", s.toString()));
				}
			});

			final TextView lblDone = (TextView) searchViewLayout.findViewById(R.id.search_expanded_magnifying_glass);
			// take(1) applies the current accent colour once; later theme changes don't recolour
			// the label.
			Aesthetic.get().colorAccent().take(1).subscribe(new Consumer<Integer>() {
				@Override
				public void accept(@NonNull Integer color) throws Exception {
					lblDone.setTextColor(color);
				}
			});

			LayoutInflater layoutInflater = getLayoutInflater();
			// The empty view is added to the list's parent and fills it, and setEmptyView makes
			// the ListView show it in place of the rows whenever getCount returns 0.
			final View emptyView = layoutInflater.inflate(R.layout.view_no_friends, null);
			((ViewGroup) mLstFriends.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mLstFriends.setEmptyView(emptyView);

			mLstFriends.setCacheColorHint(Color.TRANSPARENT);
			mLstFriends.setItemsCanFocus(false);
			// Multiple-choice mode makes the ListView keep the checked set that saveInfo reads
			// back.
			mLstFriends.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			// Built before the adapter is created, since getCount and getView read it.
			mFilteredContacts = getFilteredContacts();
			mLstFriendsAdapter = new EfficientAdapter(layoutInflater);
			mLstFriends.setAdapter(mLstFriendsAdapter);

			// Pre-checks current members. For contacts [a, b, c] and members [c], only row 2 is
			// checked. A null member list checks nothing.
			for (int i = 0; i < mFilteredContacts.size(); i++) {
				if (mGroup.getMembers() != null) {
					for (int m = 0; m < mGroup.getMembers().size(); m++) {
						if (mFilteredContacts.get(i).getKey().equals(mGroup.getMembers().get(m))) {
							mLstFriends.setItemChecked(i, true);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_add_group_friend, menu);

		UIUtils.setMenuTextColor(menu, R.id.action_done, Color.WHITE);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			return true;

		// This case has no return, so after saving, control runs on into default and the
		// superclass also receives the item.
		case R.id.action_done:

			saveInfo();

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves the checked friends as the members of the group.
	 */
	private void saveInfo() {
		List<String> members = new ArrayList<>();
		// getCheckedItemIds returns ids only because the adapter reports stable ids, and each id
		// equals its row position, so the cast back to int indexes mFilteredContacts directly.
		for (long id : mLstFriends.getCheckedItemIds()) {
			EPContact epContact = mFilteredContacts.get((int) id);

			members.add(epContact.getKey());
		}

		String currentAccountId = PreferenceUtils.getAccountId(this);
		DatabaseReference ref = ((WelbeLiaApplication) getApplication()).getDbRef();
		// setValue replaces the whole members list at Users/<account>/Groups/<group key>/members,
		// so unchecked friends are dropped from the stored group.
		DatabaseReference thierItemsRef = ref.child("Users").child(currentAccountId).child("Groups").child(mGroup.getKey()).child("members");
		thierItemsRef.setValue(members);

		// finish runs as soon as the write is issued, without waiting for the database to confirm
		// it.
		finish();
	}

	private List<EPContact> getFilteredContacts() {
		Map<String, EPContact> friendItems = ((WelbeLiaApplication) getApplication()).getMainActivity().getFriendItems();
		// Copies the map's values into a new list; row order follows the map's iteration order.
		List<EPContact> contacts = new ArrayList<EPContact>(friendItems.values());
		return contacts;
	}

	/**
	 * Called by the chooser fragment; the set is stored here and applied only when the search
	 * finishes.
	 */
	@Override
	public void onSelectedFriendsChanged(HashSet<String> selectedFriends) {
		mSelectedFriends = selectedFriends;
	}

	private void addNewlySelectedFrieds() {
		// Only adds checks and never unchecks a row. An empty set skips the loop, but the
		// notification is still posted.
		if (mSelectedFriends.size() > 0) {
			for (int i = 0; i < mFilteredContacts.size(); i++) {
				if (mSelectedFriends.contains(mFilteredContacts.get(i).getKey())) {
					mLstFriends.setItemChecked(i, true);
				}
			}
		}

		EventBus.getDefault().post(new EventBusEvent(Config.FriendsDidChooseNotification));
	}

	public class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(LayoutInflater inflater) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = inflater;
		}

		/**
		 * The ListView reports checked item ids only for stable-id adapters, and saveInfo depends
		 * on those ids.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Contacts that are already members of the group cannot be changed.
		 */
		public boolean isItemEnabled(int position) {

			// Scans the member keys for every row. With a null member list, every row is enabled.
			if (mGroup.getMembers() != null) {
				EPContact epContact = mFilteredContacts.get(position);
				for (int m = 0; m < mGroup.getMembers().size(); m++) {
					if (epContact.getKey().equals(mGroup.getMembers().get(m))) {
						return false;
					}
				}
			}

			return true;
		}

		/**
		 * The number of items in the list is the number of filtered contacts.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Returns zero until initViews has built the list, which lets the empty view show.
			return mFilteredContacts != null ? mFilteredContacts.size() : 0;
		}

		/**
		 * Returns the index of the row; the contact is looked up by that index.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * There is one row layout, so any recycled view passed to getView is a row_friend.
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only inflate a new View when the convertView supplied by ListView is null.
			if (convertView == null) {
				// Inflated without a parent. Reused rows keep their old state, so the code below
				// resets everything.
				convertView = mInflater.inflate(R.layout.row_friend, null);
			}

			boolean isItemEnabled = isItemEnabled(position);

			CheckBox chkFriend = (CheckBox) convertView.findViewById(R.id.checkBox);
			chkFriend.setVisibility(View.VISIBLE);
			// A current member's checkbox is shown but disabled.
			chkFriend.setEnabled(isItemEnabled);

			EPContact contact = mFilteredContacts.get(position);
			TextView lblName = (TextView) convertView.findViewById(R.id.lblName);

			String currentAccountId = PreferenceUtils.getAccountId(AddGroupFriendActivity.this);
			// The signed-in user's own row is labelled "Me" and given a light accent tint.
			if (currentAccountId.equals(contact.getKey())) {
				final View finalConvertView = convertView;
				Aesthetic.get().colorAccent().take(1).subscribe(new Consumer<Integer>() {
					@Override
					public void accept(@NonNull Integer color) throws Exception {
						// Alpha 26 of 255 gives about 10% opacity; for example, 0xFF2196F3 becomes
						// 0x1A2196F3.
						int alphaColor = ColorUtils.setAlphaComponent(color, 26);
						finalConvertView.setBackgroundColor(alphaColor);
					}
				});

				lblName.setText("Me");
				// Keeps the current font family and adds italic.
				lblName.setTypeface(lblName.getTypeface(), Typeface.ITALIC);
			} else {
				// Rows are recycled, so the tint and italics from a previous "Me" row have to be
				// cleared here.
				convertView.setBackgroundColor(Color.TRANSPARENT);
				lblName.setText(contact.getDisplayName());
				lblName.setTypeface(null, Typeface.NORMAL);
			}

			TextView lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
			// The secondary line shows the contact key itself.
			lblStatus.setText(contact.getKey());
			// Locked rows are made clickable, so they take the tap themselves and the ListView
			// doesn't toggle their checked state. Enabled rows pass the tap through to the list.
			convertView.setClickable(!isItemEnabled);

			return convertView;
		}
	}
}
