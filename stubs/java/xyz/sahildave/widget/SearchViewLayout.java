// Stand-in for SearchViewLayout: a collapsed search bar that expands into a search box with a
// content fragment below it; text changes go to the SearchBoxListener and the search action (or a
// tap on the search_expanded_magnifying_glass label) to the SearchListener.
package xyz.sahildave.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchViewLayout extends FrameLayout {

    public interface SearchListener {
        void onFinished(String searchKeyword);
    }

    public interface SearchBoxListener {
        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);
    }

    private final TextView mCollapsedView;
    private final LinearLayout mExpandedView;
    private final EditText mSearchBox;
    private final FrameLayout mContentView;
    private Toolbar mToolbar;
    private SearchListener mSearchListener;
    private SearchBoxListener mSearchBoxListener;

    public SearchViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mCollapsedView = new TextView(context);
        mCollapsedView.setPadding(padding, padding, padding, padding);
        mCollapsedView.setBackgroundColor(Color.WHITE);
        mCollapsedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });
        root.addView(mCollapsedView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mExpandedView = new LinearLayout(context);
        mExpandedView.setOrientation(LinearLayout.HORIZONTAL);
        mExpandedView.setBackgroundColor(Color.WHITE);
        mExpandedView.setVisibility(GONE);
        root.addView(mExpandedView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSearchBox = new EditText(context);
        mSearchBox.setSingleLine(true);
        mSearchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        mSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mSearchBoxListener.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchBoxListener.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchBoxListener.afterTextChanged(s);
            }
        });
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                finishSearch();
                return true;
            }
        });
        mExpandedView.addView(mSearchBox, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView magnifyingGlass = new TextView(context);
        magnifyingGlass.setId(R.id.search_expanded_magnifying_glass);
        magnifyingGlass.setText("Done");
        magnifyingGlass.setPadding(padding, padding, padding, padding);
        magnifyingGlass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSearch();
            }
        });
        mExpandedView.addView(magnifyingGlass, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mContentView = new FrameLayout(context);
        mContentView.setId(View.generateViewId());
        mContentView.setBackgroundColor(Color.WHITE);
        mContentView.setVisibility(GONE);
        root.addView(mContentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Puts the fragment in the area shown below the search box while expanded.
     */
    public void setExpandedContentSupportFragment(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(mContentView.getId(), fragment)
                .commit();
    }

    /**
     * The toolbar is hidden while the search is expanded.
     */
    public void handleToolbarAnimation(Toolbar toolbar) {
        // This stub only keeps the toolbar so that expand and collapse can hide and show it at
        // once, while the library animates the toolbar.
        mToolbar = toolbar;
    }

    public void setCollapsedHint(String hint) {
        mCollapsedView.setHint(hint);
    }

    public void setExpandedHint(String hint) {
        mSearchBox.setHint(hint);
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    public void setSearchBoxListener(SearchBoxListener listener) {
        mSearchBoxListener = listener;
    }

    /**
     * In this stub the switch between the collapsed bar and the expanded box happens at once, with
     * no transition, unlike the library, which animates it.
     */
    public void expand() {
        mCollapsedView.setVisibility(GONE);
        mExpandedView.setVisibility(VISIBLE);
        mContentView.setVisibility(VISIBLE);
        if (mToolbar != null) {
            mToolbar.setVisibility(GONE);
        }
        mSearchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
    }

    public void collapse() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
        mSearchBox.clearFocus();
        mExpandedView.setVisibility(GONE);
        mContentView.setVisibility(GONE);
        mCollapsedView.setVisibility(VISIBLE);
        if (mToolbar != null) {
            mToolbar.setVisibility(VISIBLE);
        }
    }

    private void finishSearch() {
        mSearchListener.onFinished(mSearchBox.getText().toString());
    }
}
