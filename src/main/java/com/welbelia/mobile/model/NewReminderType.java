/*
 * Kinds of new reminder, each with an explicit integer code from 0 to 2, read through getValue.
 */
package com.welbelia.mobile.model;

public enum NewReminderType {
    Default(0),
    sendToFriend(1),
    sendToGroup(2);

    private final int value;

    private NewReminderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
