/*
 * Invitation channels, each tied to an explicit integer code, 0 or 1, returned by getValue.
 */
package com.welbelia.mobile.model;

public enum InvitationType {
    Firebase(0),
    Sms(1);

    private final int value;

    private InvitationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
