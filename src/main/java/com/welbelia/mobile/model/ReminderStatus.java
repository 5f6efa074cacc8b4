/*
 * Reminder states, each bound to an explicit integer code from 0 for Sent to 8 for Deleted,
 * exposed by getValue instead of the ordinal.
 */
package com.welbelia.mobile.model;

public enum ReminderStatus {
    Sent(0),
    CloudAccepted(1),
    Pending(2),
    Accepted(3),
    Declined(4),
    Cancelled(5),
    Ignored(6),
    Completed(7),
    Deleted(8);

    private final int value;

    private ReminderStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
