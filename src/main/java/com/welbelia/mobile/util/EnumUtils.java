package com.welbelia.mobile.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.EnumSet;

public class EnumUtils {

    private static final String TAG = EnumUtils.class.getSimpleName();

    /**
     * 'Switches' over the enum values and returns the correct element by matching with its value.
     *
     * @param enumType must have a 'getValue' method
     * @param value the unique value
     * @param <T> the enum type {@code enumType}
     * @return the enum element corresponding to the {@code value}
     */
    public static <T extends Enum> T fromValue(Class<T> enumType, int value) {
        // getMethods lists public methods only; if several are named getValue, the last one found
        // is used.
        Method[] methods = enumType.getMethods();
        Method method = null;
        for (Method mthod : methods) {
            if ("getValue".equals(mthod.getName())) {
                method = mthod;
            }
        }

        if (method != null) {
            EnumSet values = EnumSet.allOf(enumType);
            // EnumSet iterates in declaration order, so the first constant whose value matches
            // wins.
            for (Object ev : values) {
                try {
                    Object e_value = method.invoke(ev);
                    // The value's string form must parse as an int; otherwise the error is logged
                    // and the next constant is tried.
                    if (Integer.parseInt(e_value.toString()) == value) {
                        return (T) ev;
                    }
                }
                catch(Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }

        return null;
    }
}
