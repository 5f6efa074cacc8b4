package com.welbelia.mobile.model;

/**
 * The value is what a reminder stores under "reminderType". The name is the path segment of the
 * reminder's copy: Reminders/<zone>/Sent or Reminders/<zone>/Received.
 */
public enum ReminderType {
    Sent(0),
    Received(1);

    private final int value;

    private ReminderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
