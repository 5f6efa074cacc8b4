/*
 * Integer codes for a reminder's update-notification state; getValue gives the number stored in
 * reminder maps.
 */
package com.welbelia.mobile.model;

public enum UpdateNotificationStatus {
    NotApplicable(0),
    SenderHasUpdated(1),
    AgentHasNotified(2),
    RepeatHasUpdated(3),
    RepeatHasApplied(4);

    private final int value;

    UpdateNotificationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
