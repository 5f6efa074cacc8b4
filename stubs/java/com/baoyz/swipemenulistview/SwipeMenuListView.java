// Stand-in for SwipeMenuListView: a ListView whose rows show their menu buttons when swiped to
// the left; a tap on a button reports (position, menu, index).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * Returning false closes the menu.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mOpenPosition = INVALID_POSITION;

    private float mDownX;
    private float mDownY;
    private int mTouchPosition;
    private boolean mSwiping;
    private boolean mScrolling;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /**
     * Shows the menu of the row at position and closes any other open one.
     */
    public void smoothOpenMenu(int position) {
        // The menu shows at once, through a visibility change in updateRows. In dispatchTouchEvent
        // it opens as soon as the horizontal move passes the touch slop, instead of sliding with
        // the finger as the library's menu does.
        mOpenPosition = position;
        updateRows();
    }

    public void smoothCloseMenu() {
        mOpenPosition = INVALID_POSITION;
        updateRows();
    }

    private void updateRows() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow) {
                ((MenuRow) child).setOpen(((MenuRow) child).mPosition == mOpenPosition);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
            mSwiping = false;
            mScrolling = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mSwiping && !mScrolling) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                // A horizontal swipe: the list and the row stop handling this gesture
                mSwiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                if (dx < 0 && mTouchPosition != INVALID_POSITION) {
                    smoothOpenMenu(mTouchPosition);
                } else {
                    smoothCloseMenu();
                }
            } else if (Math.abs(dy) > mTouchSlop) {
                mScrolling = true;
            }
        }

        if (mSwiping) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwiping = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A row: the adapter's view followed by its menu buttons, which show while the row is open.
     */
    private class MenuRow extends LinearLayout {
        private final SwipeMenu mMenu;
        private final LinearLayout mMenuView;
        private View mContentView;
        private int mPosition;

        MenuRow(SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            mMenu = menu;
            setOrientation(HORIZONTAL);

            mMenuView = new LinearLayout(getContext());
            mMenuView.setOrientation(HORIZONTAL);
            mMenuView.setVisibility(GONE);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                mMenuView.addView(createButton(menu.getMenuItems().get(i), i),
                        new LinearLayout.LayoutParams(menu.getMenuItems().get(i).getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        private TextView createButton(SwipeMenuItem item, final int index) {
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.getBackground());
            button.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            button.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            button.setTextColor(item.getTitleColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must be set before any button is tapped, because this stub
                    // calls it without a null check. The library skips a missing listener and then
                    // closes the menu.
                    if (!mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                        smoothCloseMenu();
                    }
                }
            });
            return button;
        }

        void setContentView(View contentView) {
            if (mContentView != contentView) {
                if (mContentView != null) {
                    removeView(mContentView);
                }
                mContentView = contentView;
                int height = contentView.getLayoutParams() != null
                        ? contentView.getLayoutParams().height : LayoutParams.WRAP_CONTENT;
                addView(contentView, 0, new LinearLayout.LayoutParams(0, height, 1));
            }
        }

        void setOpen(boolean open) {
            mMenuView.setVisibility(open ? VISIBLE : GONE);
        }
    }

    /**
     * Wraps the caller's adapter so that each row is a MenuRow holding the caller's row view.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            View content;
            if (convertView == null) {
                SwipeMenu menu = new SwipeMenu(getContext(), mAdapter.getItemViewType(position));
                // A menu creator must be set before the first row is built, because this stub
                // calls it without a null check. The library only fills the menu when a creator is
                // present.
                mMenuCreator.create(menu);
                row = new MenuRow(menu);
                content = mAdapter.getView(position, null, parent);
            } else {
                row = (MenuRow) convertView;
                content = mAdapter.getView(position, row.mContentView, parent);
            }
            row.setContentView(content);
            row.mPosition = position;
            row.setOpen(position == mOpenPosition);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
