/*
 * Holds who sent an invitation, to whom and its zone, and builds the map stored for it; the type
 * is Firebase unless set.
 */
package com.welbelia.mobile.model;

import java.util.HashMap;

/**
 * A friend request or SMS invitation, stored under Invitations/<zone>/<push key>.
 */
public class Invitation {
    private String sender;
    private String receiver;
    private int zone;
    private InvitationType invitationType = InvitationType.Firebase;

    public Invitation(String sender, String receiver, int zone) {
        this.sender = sender;
        this.receiver = receiver;
        this.zone = zone;
    }

    public void setInvitationType(InvitationType invitationType) {
        this.invitationType = invitationType;
    }

    public HashMap<String, Object> toAnyObject() {
        HashMap<String, Object> toAdd = new HashMap<String, Object>();
        toAdd.put("sender", sender);
        toAdd.put("receiver", receiver);
        toAdd.put("zone", zone);
        // Stores the type's getValue(), not its enum name.
        toAdd.put("invitationType", invitationType.getValue());
        return toAdd;
    }
}
