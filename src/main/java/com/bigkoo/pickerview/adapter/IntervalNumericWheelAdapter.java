/*
 * Serves an evenly spaced run of integers to a wheel picker. Item i is minValue + interval * i,
 * the count comes from the span divided by the step, and indexOf reverses the same formula. All
 * three methods read the three fields fixed at construction.
 */
package com.bigkoo.pickerview.adapter;

public class IntervalNumericWheelAdapter implements WheelAdapter {
    // constants
    public static final int DEFAULT_MAX_VALUE = 9;

    private static final int DEFAULT_MIN_VALUE = 0;
    private static final int DEFAULT_INTERVAL = 1;

    // Values
    private int minValue;
    private int maxValue;
    private int interval;

    // default constructor
    public IntervalNumericWheelAdapter() {
        this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE, DEFAULT_INTERVAL);
    }

    /**
     * Constructor
     *
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     * @param interval the step between wheel values
     */
    public IntervalNumericWheelAdapter(int minValue, int maxValue, int interval) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.interval = interval;
    }

    @Override
    public Object getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return minValue + interval * index;
        }
        // An index outside the range returns 0 instead of throwing.
        return 0;
    }

    @Override
    public int getItemsCount() {
        // Integer division drops any remainder. For example, min 0, max 10, interval 3 gives 10/3
        // + 1 = 4 items: 0, 3, 6 and 9. An interval of 0 throws ArithmeticException here.
        return (maxValue - minValue)/interval + 1;
    }

    @Override
    public int indexOf(Object o) {
        int returnIndex = -1;
        try {
            // The result is not range-checked, and values between steps truncate: with min 0 and
            // interval 3, 7 maps to 2. A null or a non-Integer is caught below and leaves -1.
            returnIndex = (((Integer) o) - minValue)/interval;
        }
        catch (Exception ex) {

        }
        return returnIndex;
    }
}
