package com.welbelia.mobile.datetimepicker;

import java.util.Date;

/**
 * Holds the callback through which a date and time pick is reported.
 */
public class DateTimePicker {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(Date date);
    }
}
