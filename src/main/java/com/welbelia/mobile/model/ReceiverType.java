/*
 * Receiver kinds, friend or group, carrying the explicit integer codes 0 and 1 through getValue.
 */
package com.welbelia.mobile.model;

public enum ReceiverType {
    Friend(0),
    Group(1);

    private final int value;

    private ReceiverType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
