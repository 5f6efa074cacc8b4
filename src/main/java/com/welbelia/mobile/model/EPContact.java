package com.welbelia.mobile.model;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.welbelia.mobile.WelbeLiaApplication;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A friend entry (Users/<accountId>/Friends/<friend's accountId>) or a contact of the phone's
 * address book. The key is the friend's account id; for local contacts it is built the same way
 * from the phone number.
 */
@SuppressWarnings("unchecked")
public class EPContact implements Serializable {
    private String key;
    private String accountId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private boolean trusted;
    /**
     * The name of a FriendStatus, as stored under "status".
     */
    private String status;
    private FriendStatus friendStatus;
    private String invitationKey;
    private int invitationZone;
    /**
     * When the friendship was accepted, in UTC as DateUtils.formatUtc writes it.
     */
    private String friendDate;

    public EPContact() {
    }

    /**
     * Reads a Friends entry. Every key is optional; "status" gives both status and friendStatus.
     */
    public EPContact(DataSnapshot snapshot) {
        Map<String, Object> dic = (Map<String, Object>) snapshot.getValue();
        this.key = snapshot.getKey();
        if (dic.get("accountId") != null)
            this.accountId = dic.get("accountId").toString();
        if (dic.get("displayName") != null)
            this.displayName = dic.get("displayName").toString();
        if (dic.get("firstName") != null)
            this.firstName = dic.get("firstName").toString();
        if (dic.get("lastName") != null)
            this.lastName = dic.get("lastName").toString();
        if (dic.get("phoneNumber") != null)
            this.phoneNumber = dic.get("phoneNumber").toString();
        if (dic.get("trusted") != null)
            this.trusted = Boolean.parseBoolean(dic.get("trusted").toString());
        if (dic.get("status") != null) {
            this.status = dic.get("status").toString();
            this.friendStatus = FriendStatus.valueOf(this.status);
        }
        if (dic.get("invitationKey") != null)
            this.invitationKey = dic.get("invitationKey").toString();
        if (dic.get("invitationZone") != null)
            this.invitationZone = Integer.parseInt(dic.get("invitationZone").toString());
        if (dic.get("friendDate") != null)
            this.friendDate = dic.get("friendDate").toString();
    }

    /**
     * The map stored for a Friends entry. The key is the entry's own path segment and is not
     * written. "status" takes friendStatus when it is set, else the status text.
     */
    public HashMap<String, Object> toAnyObject() {
        HashMap<String, Object> toAdd = new HashMap<String, Object>();
        toAdd.put("accountId", accountId);
        toAdd.put("displayName", displayName);
        toAdd.put("firstName", firstName);
        toAdd.put("lastName", lastName);
        toAdd.put("phoneNumber", phoneNumber);
        toAdd.put("trusted", trusted);
        toAdd.put("status", friendStatus != null ? friendStatus.name() : status);
        toAdd.put("invitationKey", invitationKey);
        toAdd.put("invitationZone", invitationZone);
        toAdd.put("friendDate", friendDate);
        return toAdd;
    }

    /**
     * The contact's own name; else the name of the phone's contact with the same key; else first
     * and last name; else "".
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        if (key != null) {
            EPContact localContact = WelbeLiaApplication.getInsance().getLocalContactList().get(key);
            // The field, not getDisplayName: a local contact without a name would look itself up.
            if (localContact != null && !TextUtils.isEmpty(localContact.displayName)) {
                return localContact.displayName;
            }
        }

        String fullName = "";
        if (!TextUtils.isEmpty(firstName)) {
            fullName = firstName;
        }
        if (!TextUtils.isEmpty(lastName)) {
            fullName = TextUtils.isEmpty(fullName) ? lastName : fullName + " " + lastName;
        }
        return fullName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public FriendStatus getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(FriendStatus friendStatus) {
        this.friendStatus = friendStatus;
    }

    public String getInvitationKey() {
        return invitationKey;
    }

    public void setInvitationKey(String invitationKey) {
        this.invitationKey = invitationKey;
    }

    public int getInvitationZone() {
        return invitationZone;
    }

    public void setInvitationZone(int invitationZone) {
        this.invitationZone = invitationZone;
    }

    public String getFriendDate() {
        return friendDate;
    }

    public void setFriendDate(String friendDate) {
        this.friendDate = friendDate;
    }
}
