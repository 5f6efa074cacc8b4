/*
 * Lets the user name a new group and tick friends in a checkable list, then writes the group to
 * Firebase under the current account. The friend list is copied once from the main activity's
 * friend map into mFilteredContacts. The adapter shows one row per entry and uses each row's
 * position as its item id. Saving turns the checked ids back into indices into that list and
 * collects each chosen contact's key as a member. The row whose key matches the current account is
 * labelled "Me" and tinted with the theme accent.
 */
package com.welbelia.mobile.friends;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.UiThread;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.afollestad.aesthetic.AestheticActivity;
import com.google.firebase.database.DatabaseReference;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.model.Group;
import com.welbelia.mobile.util.PreferenceUtils;
import com.welbelia.mobile.util.UIUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_add_group)
public class AddGroupActivity extends AestheticActivity {

    private static final String TAG = AddGroupActivity.class.getSimpleName();

    /**
     * Guards initViews so the toolbar, empty view and adapter are set up only once per activity
     * instance.
     */
    private boolean mViewInited;

    // UI references.
    @ViewById(R.id.txtTitle)
    protected EditText mTxtTitle;

    @ViewById(R.id.lstFriends)
    protected ListView mLstFriends;

    private List<EPContact> mFilteredContacts;

    private EfficientAdapter mLstFriendsAdapter;

    @AfterViews
    protected void initViews() {

        if(!mViewInited) {
            mViewInited = true;

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // No Friends View
            View noFriendsView = getLayoutInflater().inflate(R.layout.view_no_friends, null);
            ((ViewGroup) mLstFriends.getParent()).addView(noFriendsView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The empty view is added to the list's parent so the ListView can switch to it when
            // the adapter count is 0.
            mLstFriends.setEmptyView(noFriendsView);
            mLstFriends.setCacheColorHint(Color.TRANSPARENT);
            mLstFriends.setItemsCanFocus(false);
            // Multiple choice lets the ListView track checked rows itself; saveInfo reads them
            // back through getCheckedItemIds.
            mLstFriends.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // The contacts are loaded before the adapter is created, so getCount sees them on the
            // first layout pass.
            mFilteredContacts = getFilteredContacts();
            mLstFriendsAdapter = new EfficientAdapter(getLayoutInflater());
            mLstFriends.setAdapter(mLstFriendsAdapter);
        }
    }

    // **************************************
    // Menu Events
    // **************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_group, menu);

        // Set the text color.
        UIUtils.setMenuTextColor(menu, R.id.action_create, Color.WHITE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                super.onBackPressed();
                result = true;
                break;
            }
            case R.id.action_create: {
                saveInfo();
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    // **************************************
    // Helpers
    // **************************************

    private void saveInfo() {

        // An empty title stops the save and keeps the activity open.
        if (TextUtils.isEmpty(mTxtTitle.getText().toString())) {
            showToast("Please enter the group name.");
        }
        else {
            String title = mTxtTitle.getText().toString();
            List<String> members = new ArrayList<String>();
            // Ids equal positions, so each id is a direct index; for example, checking rows 0 and
            // 2 adds the keys of the first and third contacts.
            for (long id : mLstFriends.getCheckedItemIds()) {
                EPContact epContact = mFilteredContacts.get((int) id);
                members.add(epContact.getKey());
            }
            // A group with no checked members is still saved.
            Group group = new Group(title, members);

            // Save the group to the firebase.
            DatabaseReference dbRef = ((WelbeLiaApplication) getApplication()).getDbRef();
            String currentAccountId = PreferenceUtils.getAccountId(this);
            // push() creates a child with a generated unique key, so each save adds a new group
            // under Users/<accountId>/Groups rather than overwriting one.
            DatabaseReference thierItemsRef = dbRef.child("Users").child(currentAccountId).child("Groups").push();
            thierItemsRef.setValue(group.toAnyObject());

            // setValue is asynchronous, and the activity closes without waiting for the write to
            // finish.
            finish();
        }
    }

    /**
     * The list order follows the map's iteration order; because the list is built once, positions
     * and ids stay fixed while the activity lives.
     */
    private List<EPContact> getFilteredContacts() {

        Map<String, EPContact> friendItems = ((WelbeLiaApplication) getApplication()).getMainActivity().getFriendItems();
        List<EPContact> lstContacts = new ArrayList<EPContact>(friendItems.values());
        return lstContacts;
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

        /**
         * getCheckedItemIds only returns ids when the adapter reports stable ids, which holds
         * because mFilteredContacts does not change after initViews.
         */
        public boolean hasStableIds() {
            return true;
        }

        public int getCount() {
            return mFilteredContacts != null ? mFilteredContacts.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        /**
         * The position doubles as the id; saveInfo depends on this to map checked ids back to
         * contacts.
         */
        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are, so every field below is set again for each
            // position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_friend, null);
            }

            CheckBox ckbEdit = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The checkbox from the row layout is made visible here so rows can be selected.
            ckbEdit.setVisibility(View.VISIBLE);

            EPContact contact = mFilteredContacts.get(position);

            TextView lblName = (TextView) convertView.findViewById(R.id.lblName);
            String currentAccountId = PreferenceUtils.getAccountId(AddGroupActivity.this);
            // A contact key equal to the current account id marks the user's own entry.
            if (currentAccountId.equals(contact.getKey())) {
                final View finalConvertView = convertView;
                Aesthetic.get()
                        .colorAccent()
                        .take(1)
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(@NonNull final Integer color) throws Exception {
                                // An alpha of 26 out of 255 is about 10% opacity, which gives a
                                // faint accent tint; take(1) stops after the current accent colour
                                // arrives.
                                int alphaColor = ColorUtils.setAlphaComponent(color, 26);
                                finalConvertView.setBackgroundColor(alphaColor);
                            }
                        });
                lblName.setText("Me");
                lblName.setTypeface(lblName.getTypeface(), Typeface.ITALIC);
            }
            else {
                // Recycled rows may carry the tint and italics from a "Me" row, so other rows
                // reset them here.
                convertView.setBackgroundColor(Color.TRANSPARENT);
                lblName.setText(contact.getDisplayName());
                lblName.setTypeface(null, Typeface.NORMAL);
            }

            TextView lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
            // The second line shows the contact key rather than a status text.
            lblStatus.setText(contact.getKey());

            return convertView;
        }
    }
}
