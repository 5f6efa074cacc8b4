package com.bigkoo.pickerview.adapter;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A wheel whose values start above 0 counts its items from its min value, one step apart.
 */
public class IntervalNumericWheelAdapterTest {
    @Test
    public void itemsStartAtTheMinValueAndIndexOfIsTheirInverse() {
        IntervalNumericWheelAdapter adapter = new IntervalNumericWheelAdapter(15, 60, 15);
        assertEquals(4, adapter.getItemsCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(15 + 15 * i, adapter.getItem(i));
            assertEquals(i, adapter.indexOf(15 + 15 * i));
        }
        assertEquals(2, adapter.indexOf(45));
    }
}
