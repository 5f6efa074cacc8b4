package com.welbelia.mobile.util;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberUtils {
    private static final String TAG = PhoneNumberUtils.class.getSimpleName();

    /**
     * Keeps the digits only, e.g. "(555) 123-4567" gives "5551234567".
     */
    public static String normalizeDigitsOnly(String number) {
        return PhoneNumberUtil.normalizeDigitsOnly(number);
    }

    /**
     * The account id of a phone number: its country calling code followed by its national
     * number, the same key WelbeLiaApplication.syncContacts gives local contacts. For example
     * "(555) 123-4567" in region "US" gives "15551234567". countryCode is the region ("US") used
     * when the number has no leading '+'. A number that cannot be parsed gives its digits.
     */
    public static String getAccountId(String phoneNumber, String countryCode) {
        try {
            Phonenumber.PhoneNumber phoneNumberObj = PhoneNumberUtil.getInstance().parse(phoneNumber, countryCode);
            return String.format("%d%d", phoneNumberObj.getCountryCode(), phoneNumberObj.getNationalNumber());
        } catch (NumberParseException ex) {
            Log.e(TAG, "cannot parse phone number " + phoneNumber + ": " + ex.getMessage());
            return normalizeDigitsOnly(phoneNumber);
        }
    }
}
