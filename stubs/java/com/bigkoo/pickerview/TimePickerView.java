// Stand-in for Android-PickerView's time picker: a dialog showing the caller's custom layout with
// year/month/day/hour/minute/second wheels (framework NumberPickers fed by WheelAdapters) inside
// it. The wheels go into the layout's view with id "timepicker", or at the end of its root.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.adapter.IntervalNumericWheelAdapter;
import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.listener.CustomListener;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    // Column order of setType
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int MINUTE_STEP = 5;

    private final OnTimeSelectListener mListener;
    private final Calendar mSelected;
    private final Calendar mStartDate;
    private final Calendar mEndDate;
    private final View mContentView;
    private final Column[] mColumns = new Column[FIELDS.length];
    private final Dialog mDialog;

    private TimePickerView(Builder builder) {
        Context context = builder.mContext;
        mListener = builder.mListener;
        mSelected = (Calendar) builder.mDate.clone();
        mStartDate = builder.mStartDate;
        mEndDate = builder.mEndDate;

        mContentView = LayoutInflater.from(context).inflate(builder.mLayoutRes, null);
        builder.mCustomListener.customLayout(mContentView);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < FIELDS.length; i++) {
            if (builder.mType[i]) {
                mColumns[i] = new Column(context, i, builder.mDividerColor);
                wheels.addView(mColumns[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        int containerId = context.getResources().getIdentifier("timepicker", "id", context.getPackageName());
        View container = containerId != 0 ? mContentView.findViewById(containerId) : null;
        ((ViewGroup) (container != null ? container : mContentView)).addView(wheels,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh();

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mContentView);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Hands the picked date to the OnTimeSelectListener.
     */
    public void returnData() {
        mListener.onTimeSelect(mSelected.getTime(), mContentView);
    }

    private WheelAdapter adapterFor(int index) {
        switch (index) {
            case 0:
                return new IntervalNumericWheelAdapter(mStartDate.get(Calendar.YEAR), mEndDate.get(Calendar.YEAR), 1);
            case 1: {
                int year = mSelected.get(Calendar.YEAR);
                int from = year == mStartDate.get(Calendar.YEAR) ? mStartDate.get(Calendar.MONTH) + 1 : 1;
                int to = year == mEndDate.get(Calendar.YEAR) ? mEndDate.get(Calendar.MONTH) + 1 : 12;
                return new IntervalNumericWheelAdapter(from, to, 1);
            }
            case 2: {
                int from = sameMonth(mSelected, mStartDate) ? mStartDate.get(Calendar.DAY_OF_MONTH) : 1;
                int to = sameMonth(mSelected, mEndDate) ? mEndDate.get(Calendar.DAY_OF_MONTH)
                        : mSelected.getActualMaximum(Calendar.DAY_OF_MONTH);
                return new IntervalNumericWheelAdapter(from, to, 1);
            }
            case 3:
                return new IntervalNumericWheelAdapter(0, 23, 1);
            case 4:
                // Minutes step by 5 here, giving 0, 5, …, 55, and put() snaps the selected minute
                // to that grid. The library's minute wheel lists every minute from 0 to 59.
                return new IntervalNumericWheelAdapter(0, 60 - MINUTE_STEP, MINUTE_STEP);
            default:
                return new IntervalNumericWheelAdapter(0, 59, 1);
        }
    }

    private static boolean sameMonth(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    /**
     * Value of a column as shown: months count from 1.
     */
    private int valueOf(int index) {
        return mSelected.get(FIELDS[index]) + (index == 1 ? 1 : 0);
    }

    /**
     * Sets a column's value; the day is kept within the resulting month.
     */
    private void put(int index, int value) {
        int day = mSelected.get(Calendar.DAY_OF_MONTH);
        mSelected.set(Calendar.DAY_OF_MONTH, 1);
        mSelected.set(FIELDS[index], index == 1 ? value - 1 : value);
        mSelected.set(Calendar.DAY_OF_MONTH, index == 2 ? value : Math.min(day, mSelected.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Brings every value into its column's range (the range of month and day depends on the
     * columns before them) and shows the columns.
     */
    private void refresh() {
        for (int i = 0; i < FIELDS.length; i++) {
            WheelAdapter adapter = adapterFor(i);
            int first = (Integer) adapter.getItem(0);
            int last = (Integer) adapter.getItem(adapter.getItemsCount() - 1);
            int value = (Integer) adapter.getItem(adapter.indexOf(Math.max(first, Math.min(last, valueOf(i)))));
            if (value != valueOf(i)) {
                put(i, value);
            }
            if (mColumns[i] != null) {
                mColumns[i].bind(adapter, value);
            }
        }
    }

    private class Column extends NumberPicker {
        private final Paint mDividerPaint = new Paint();
        private final float mHalfRowHeight;
        private WheelAdapter mAdapter;

        Column(Context context, final int index, int dividerColor) {
            super(context);
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            mDividerPaint.setColor(dividerColor);
            mDividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics()));
            mHalfRowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                    getResources().getDisplayMetrics());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The dividers are drawn in onDraw with the picker's divider colour
                setSelectionDividerHeight(0);
            }
            setOnValueChangedListener(new OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    put(index, (Integer) mAdapter.getItem(newVal));
                    refresh();
                }
            });
        }

        void bind(WheelAdapter adapter, int value) {
            mAdapter = adapter;
            String[] items = new String[adapter.getItemsCount()];
            for (int i = 0; i < items.length; i++) {
                items[i] = String.valueOf(adapter.getItem(i));
            }
            setDisplayedValues(null);
            setMinValue(0);
            setMaxValue(items.length - 1);
            setDisplayedValues(items);
            setValue(adapter.indexOf(value));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float center = getHeight() / 2f;
            canvas.drawLine(0, center - mHalfRowHeight, getWidth(), center - mHalfRowHeight, mDividerPaint);
            canvas.drawLine(0, center + mHalfRowHeight, getWidth(), center + mHalfRowHeight, mDividerPaint);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final OnTimeSelectListener mListener;
        private int mLayoutRes;
        private CustomListener mCustomListener;
        private boolean[] mType = {true, true, true, false, false, false};
        private int mDividerColor = Color.LTGRAY;
        private Calendar mDate = Calendar.getInstance();
        private Calendar mStartDate;
        private Calendar mEndDate;

        public Builder(Context context, OnTimeSelectListener listener) {
            mContext = context;
            mListener = listener;
            mStartDate = Calendar.getInstance();
            mStartDate.set(1900, Calendar.JANUARY, 1);
            mEndDate = Calendar.getInstance();
            mEndDate.set(2100, Calendar.DECEMBER, 31);
        }

        /**
         * The layout the picker shows; customListener binds its views once it is inflated.
         */
        public Builder setLayoutRes(int layoutRes, CustomListener customListener) {
            mLayoutRes = layoutRes;
            mCustomListener = customListener;
            return this;
        }

        /**
         * Which of year, month, day, hour, minute and second get a wheel.
         */
        public Builder setType(boolean[] type) {
            mType = type;
            return this;
        }

        public Builder setDividerColor(int dividerColor) {
            mDividerColor = dividerColor;
            return this;
        }

        /**
         * The custom layout holds its own buttons, so, as in the library, this text is not shown.
         */
        public Builder setSubmitText(String submitText) {
            return this;
        }

        public Builder setDate(Calendar date) {
            mDate = date;
            return this;
        }

        /**
         * Limits year, month and day to the days from startDate to endDate.
         */
        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            mStartDate = startDate;
            mEndDate = endDate;
            return this;
        }

        /**
         * No column labels are set, so where they would be drawn does not matter.
         */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        /**
         * The picker always shows as a dialog over the activity, as the library does for a null
         * decor view.
         */
        public Builder setDecorView(ViewGroup decorView) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
