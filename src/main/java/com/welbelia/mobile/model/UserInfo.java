package com.welbelia.mobile.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.firebase.database.DataSnapshot;
import com.welbelia.mobile.WelbeLiaApplication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The signed-in user: the BasicInfo written at activation (Users/<accountId>/BasicInfo), the
 * timezone kept under Settings, and the avatar bytes cached after download.
 */
@SuppressWarnings("unchecked")
public class UserInfo implements Serializable {
    private String firstName;
    private String lastName;
    private String countryCode;
    /**
     * The country prefix followed by the national digits, e.g. "15551234567".
     */
    private String phoneNumber;
    private String emailAddress;
    private String timezone = TimeZone.getDefault().getID();
    private byte[] avatar;

    /**
     * Fills the fields from a BasicInfo snapshot. An absent BasicInfo changes nothing; the
     * timezone is not part of it.
     */
    public void init(DataSnapshot snapshot) {
        Map<String, Object> dic = (Map<String, Object>) snapshot.getValue();
        if (dic == null) {
            return;
        }
        if (dic.get("firstName") != null)
            this.firstName = dic.get("firstName").toString();
        if (dic.get("lastName") != null)
            this.lastName = dic.get("lastName").toString();
        if (dic.get("countryCode") != null)
            this.countryCode = dic.get("countryCode").toString();
        if (dic.get("phoneNumber") != null)
            this.phoneNumber = dic.get("phoneNumber").toString();
        if (dic.get("emailAddress") != null)
            this.emailAddress = dic.get("emailAddress").toString();
    }

    /**
     * The map stored as BasicInfo. phoneNumber is always a String: other users' apps take a
     * String there as the sign that this number has joined.
     */
    public HashMap<String, Object> toAnyObject() {
        HashMap<String, Object> toAdd = new HashMap<String, Object>();
        toAdd.put("firstName", firstName);
        toAdd.put("lastName", lastName);
        toAdd.put("countryCode", countryCode);
        toAdd.put("phoneNumber", phoneNumber);
        toAdd.put("emailAddress", emailAddress);
        return toAdd;
    }

    /**
     * Decodes the cached avatar bytes; null when there are none.
     */
    public Drawable getAvatarDrawable() {
        if (avatar == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        return new BitmapDrawable(WelbeLiaApplication.getInsance().getResources(), bitmap);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public byte[] getAvatar() {
        return avatar;
    }

    public void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }
}
