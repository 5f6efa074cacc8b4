/*
 * Shows the friends held by the application's main activity as a multi-select list, narrowed by a
 * search text that arrives over the default EventBus. onCreateView builds the list and registers
 * for events, and onDestroyView unregisters, so events arrive only while the list exists.
 * getFilteredContacts produces mFilteredContacts, the adapter draws rows from it, and list item
 * ids are positions into it. Each row click maps the checked ids back to contact keys and hands
 * that set to the hosting activity's listener.
 */
package com.welbelia.mobile.friends;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.aesthetic.Aesthetic;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.R;
import com.welbelia.mobile.WelbeLiaApplication;
import com.welbelia.mobile.model.EPContact;
import com.welbelia.mobile.util.PreferenceUtils;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SearchableFriendChooser#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchableFriendChooser extends Fragment {
    private static final String TAG = SearchableFriendChooser.class.getSimpleName();

    /**
     * Current filter text, set only by the search-text event; while it is null or empty no
     * filtering is done.
     */
    private String mSearchText;
    /**
     * Contacts currently shown, in row order; row position, adapter item id and checked-item id
     * all index into this list, so it may only be replaced after the old checks are cleared.
     */
    private List<EPContact> mFilteredContacts;

    /**
     * Host activity, set in onAttach and cleared in onDetach; row clicks report nothing while it
     * is null.
     */
    private OnFragmentInteractionListener mListener;
    protected ListView mLstFriends;
    private EfficientAdapter mLstFriendsAdapter;

    public SearchableFriendChooser() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SearchableFriendChooser.
     */
    public static SearchableFriendChooser newInstance() {
        SearchableFriendChooser fragment = new SearchableFriendChooser();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_searchable_friend_chooser, container, false);

        mLstFriends = (ListView)rootView.findViewById(R.id.lstFriends);

        // The placeholder is added to the list's parent rather than the list, because ListView
        // only toggles the visibility of an empty view that sits beside it; filling the parent
        // lets it cover the list area when there are no rows.
        View emptyView = inflater.inflate(R.layout.view_no_friends, null);
        ((ViewGroup)mLstFriends.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLstFriends.setEmptyView(emptyView);

        mLstFriends.setCacheColorHint(Color.TRANSPARENT);
        mLstFriends.setItemsCanFocus(false);
        // In multiple choice mode the ListView itself tracks which positions are checked, and
        // those checks are what the click handler reads.
        mLstFriends.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Filled before the adapter is set so that the first getCount already sees the initial
        // list.
        mFilteredContacts = getFilteredContacts();
        mLstFriendsAdapter = new EfficientAdapter(inflater);
        mLstFriends.setAdapter(mLstFriendsAdapter);
        mLstFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mListener != null)
                {
                    // The whole selection is rebuilt on every click, so the listener always gets
                    // the full set of checked keys rather than just the toggled one; an empty set
                    // means nothing is checked.
                    HashSet<String> selectedIds = new HashSet<>();

                    if (mLstFriends.getCheckedItemCount() > 0) {
                        // Item ids are positions in the filtered list
                        for (int i=0;i<mLstFriends.getCheckedItemIds().length;i++) {
                            // Ids equal positions, so checked ids {0, 2} pick the first and third
                            // contacts of the current filtered list.
                            EPContact contact = mFilteredContacts.get((int)mLstFriends.getCheckedItemIds()[i]);
                            selectedIds.add(contact.getKey());
                        }
                    }

                    mListener.onSelectedFriendsChanged(selectedIds);
                }
            }
        });

        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means mListener is either null or a real listener, never another
        // type.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private List<EPContact> getFilteredContacts() {
        // The source map lives on the main activity reached through the application; the list
        // order follows the map's value iteration order.
        Map<String, EPContact> friendItems = ((WelbeLiaApplication)getActivity().getApplication()).getMainActivity().getFriendItems();
        // With no search text every friend is returned, and no contact is skipped for lacking a
        // name.
        if (TextUtils.isEmpty(mSearchText)) {
            return new ArrayList<>(friendItems.values());
        }

        List<EPContact> filteredContacts = new ArrayList<>();
        for (EPContact contact: friendItems.values())
        {
            String contactDisplayName = contact.getDisplayName();

            // The signed-in account's own entry is matched under the label "Me" instead of its
            // display name, the same label getView shows for it.
            String currAccountId = PreferenceUtils.getAccountId(getActivity());
            if (currAccountId.equals(contact.getKey())) {
                contactDisplayName = "Me";
            }

            // Contacts without a display name never match a non-empty search.
            if (!TextUtils.isEmpty(contactDisplayName)) {
                // Each space-separated word is tested as a case-insensitive prefix: searching "le"
                // matches "Anna Lee" through "Lee", and "me" matches the own entry; the break adds
                // a contact at most once.
                String[] contactNames = contactDisplayName.split(" ");
                for (String name: contactNames) {
                    if (name.toLowerCase().startsWith(mSearchText.toLowerCase())){
                        filteredContacts.add(contact);
                        break;
                    }
                }
            }
        }

        return filteredContacts;
    }

    @Subscribe
    public void onEvent(EventBusEvent event) {
        Log.d(TAG, "onEvent triggered event: " + event.getEvent());
        // Only the two event names below are acted on; any other event is just logged.
        if ("FriendChooserSearchTextChangedNotification".equals(event.getEvent())) {
            mSearchText = event.getData().toString();

            // Checks are cleared by their old positions before the list is swapped; otherwise a
            // checked index would carry over to whatever contact lands at that position in the new
            // list.
            for (int i=0;i<mFilteredContacts.size();i++) {
                mLstFriends.setItemChecked(i, false);
            }

            mFilteredContacts = getFilteredContacts();
            mLstFriendsAdapter.notifyDataSetChanged();
        }
        else if ("FriendsDidChooseNotification".equals(event.getEvent())) {
            // Clears every check but keeps the current filter and list.
            for (int i=0;i<mFilteredContacts.size();i++) {
                mLstFriends.setItemChecked(i, false);
            }
        }
    }

    /**
     * Reads the enclosing fragment's mFilteredContacts directly, so the fragment must call
     * notifyDataSetChanged after replacing that list.
     */
    public class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public boolean hasStableIds () {
            return true;
        }

        @Override
        public int getCount() {
            // Returns 0 until onCreateView has filled the list.
            return mFilteredContacts != null ? mFilteredContacts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the contact; contacts are looked up in mFilteredContacts
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one layout, so any recycled view can be reused for any position.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_friend, null);
            }

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The checkbox is always shown in this chooser.
            checkBox.setVisibility(View.VISIBLE);

            final EPContact contact = mFilteredContacts.get(position);
            TextView lblName = (TextView) convertView.findViewById(R.id.lblName);

            String currentAccountId = PreferenceUtils.getAccountId(getActivity());
            // The own-account row is labelled "Me" in italics and tinted with the theme accent.
            if (currentAccountId.equals(contact.getKey())) {
                final View finalConvertView = convertView;
                Aesthetic.get()
                        .colorAccent()
                        .take(1)
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(@NonNull Integer color) throws Exception {
                                // Alpha 26 of 255 is about 10% opacity, so an accent of 0xFF2196F3
                                // becomes the faint tint 0x1A2196F3.
                                int alpha = 26;
                                int newColor = ColorUtils.setAlphaComponent(color, alpha);
                                finalConvertView.setBackgroundColor(newColor);
                            }
                        });
                lblName.setText("Me");
                lblName.setTypeface(lblName.getTypeface(), Typeface.ITALIC);
            }
            else {
                // A recycled row may have been the own-account row, so its tint and italic style
                // are reset here.
                convertView.setBackgroundColor(Color.TRANSPARENT);
                lblName.setText(contact.getDisplayName());
                lblName.setTypeface(null, Typeface.NORMAL);
            }

            TextView lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
            // The second line shows the contact's key.
            lblStatus.setText(contact.getKey());

            return convertView;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the keys of all currently checked contacts after every row click.
         */
        void onSelectedFriendsChanged(HashSet<String> selectedIds);
    }
}
