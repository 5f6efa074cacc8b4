/*
 * Profile kinds, each mapped to an explicit integer code from 0 through 4 that getValue returns.
 */
package com.welbelia.mobile.model;

public enum ProfileType {
    Default(0),
    Friend(1),
    GroupFriend(2),
    AddToGroup(3),
    ContactDetail(4);

    private final int value;

    private ProfileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
