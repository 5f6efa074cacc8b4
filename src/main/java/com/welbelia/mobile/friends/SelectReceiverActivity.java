/*
 * Hosts a FriendsFragment in select mode and returns the receiver picked there to the calling
 * activity. onCreate sets this activity as the fragment's listener, so a pick comes back through
 * onReceiverSelected, which puts the Receiver in the result intent under Receiver's class name,
 * sets RESULT_OK and finishes. The toolbar search view posts every query change to the default
 * EventBus as a "SearchTextChangedNotification" event carrying the new text, and it collapses and
 * empties itself when it loses focus.
 */
package com.welbelia.mobile.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.aesthetic.AestheticActivity;
import com.welbelia.mobile.EventBusEvent;
import com.welbelia.mobile.R;
import com.welbelia.mobile.model.Receiver;

import org.greenrobot.eventbus.EventBus;

public class SelectReceiverActivity extends AestheticActivity implements FriendsFragment.OnFragmentInteractionListener {
    private static final String TAG = SelectReceiverActivity.class.getSimpleName();
    private MenuItem mSearchItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_receiver);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The Up button shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is declared in the layout, so it already exists once setContentView
        // returns.
        FriendsFragment fragment = (FriendsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setSelectMode(true);
        fragment.setInteractionListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_receiver, menu);
        setupSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasSuccessful = false;

        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is treated the same as Back.
                super.onBackPressed();

                wasSuccessful = true;
                break;
        }

        // Returns true when Up was handled here, otherwise whatever the base class decides.
        return wasSuccessful ? wasSuccessful : super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiverSelected(Receiver receiver) {
        Intent returnIntent = new Intent();

        // Callers read the chosen Receiver back using the same key, the Receiver class name.
        returnIntent.putExtra(Receiver.class.getName(), receiver);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void setupSearchView(Menu menu) {
        // Kept in a field so the focus listener can collapse the search item later.
        mSearchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.texfield_searchview_holo_light);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    MenuItemCompat.collapseActionView(mSearchItem);
                    // Clearing with submit set to false empties the field without submitting it,
                    // so the next expansion starts empty.
                    searchView.setQuery("", false);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG, "search submitted text: "+ query);
                // Returning false leaves any submit handling to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(TAG, "search changed text: "+ newText);

                // Every keystroke posts one event; subscribers must match this exact event name
                // string.
                EventBus.getDefault().post(new EventBusEvent("SearchTextChangedNotification", newText));
                return false;
            }
        });
    }
}
