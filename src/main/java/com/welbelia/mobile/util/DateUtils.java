/*
 * Converts between Date values and fixed English-locale text patterns: a month/day/year 12-hour
 * form, the same form with a numeric zone offset, and short date, time or month/year forms. Each
 * call builds its own SimpleDateFormat, so no formatter instance is shared between threads. The
 * parse methods never throw; on bad or null input they print the stack trace and return null, so
 * callers must check the result.
 */
package com.welbelia.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Uses the device's default time zone, unlike the overloads that take a zone ID; hh plus a
     * renders 14:07 as "02:07 PM".
     */
    public static final String format(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);
        String strDate = formatter.format(date);
        return strDate;
    }

    /**
     * The text carries no offset, so it is read as wall-clock time in the device's default zone.
     */
    public static Date parseDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);
        Date reminderDate = null;

        try {
            reminderDate = formatter.parse(strDate);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return reminderDate;
    }

    /**
     * An unknown zone ID does not fail here: TimeZone.getTimeZone falls back to GMT.
     */
    public static final String formatShort(Date date, String timezoneId) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/yyyy", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone(timezoneId));
        String strDate = formatter.format(date);
        return strDate;
    }

    public static final String formatShortDate(Date date, String timezoneId) {
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone(timezoneId));
        String strDate = formatter.format(date);
        return strDate;
    }

    public static final String formatShortTime(Date date, String timezoneId) {
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone(timezoneId));
        String strDate = formatter.format(date);
        return strDate;
    }

    public static final String format(Date date, String timezoneId) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone(timezoneId));
        String strDate = formatter.format(date);
        return strDate;
    }

    /**
     * Z writes the offset as a sign plus four digits, such as +0000 for UTC, which the full-date
     * parsers read back.
     */
    public static final String formatFullDate(Date date, String timezoneId) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a Z", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone(timezoneId));
        String strDate = formatter.format(date);
        return strDate;
    }

    public static final String formatUtc(Date date) {
        return formatFullDate(date, "UTC");
    }

    public static Date parseUtcDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a Z", Locale.ENGLISH);
        Date reminderDate = null;

        try {
            reminderDate = formatter.parse(strDate);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return reminderDate;
    }

    /**
     * The parsed offset fixes the instant, so text from formatFullDate in any zone comes back as
     * the same Date.
     */
    public static Date parseFullDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a Z", Locale.ENGLISH);
        Date reminderDate = null;

        try {
            reminderDate = formatter.parse(strDate);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return reminderDate;
    }
}
