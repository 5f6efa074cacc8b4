/*
 * Confirmation states, each tied to an explicit integer code (0, 1, 2) read through getValue, not
 * through the ordinal.
 */
package com.welbelia.mobile.model;

public enum ConfirmationStatus {
    NotApplicable(0),
    ReceiverHasAcknowledged(1),
    AgentHasNotified(2);

    private final int value;

    private ConfirmationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
