// Stand-in for Android-PickerView's wheel adapter: the items one picker column shows.
package com.bigkoo.pickerview.adapter;

public interface WheelAdapter {

    int getItemsCount();

    Object getItem(int index);

    /**
     * Index of the item, or -1 when the adapter does not hold it.
     */
    int indexOf(Object o);
}
