package com.welbelia.mobile.model;

import java.io.Serializable;

/**
 * A reminder's addressee as shown in the "To" box: a friend (key = account id) or a group (key =
 * group key). Two receivers are equal when key and type match, whatever their names.
 */
public class Receiver implements Serializable {
    private String name;
    private String key;
    private ReceiverType receiverType;

    public Receiver(String name, String key, ReceiverType receiverType) {
        this.name = name;
        this.key = key;
        this.receiverType = receiverType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public ReceiverType getReceiverType() {
        return receiverType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Receiver)) {
            return false;
        }
        Receiver other = (Receiver) o;
        return receiverType == other.receiverType
                && (key == null ? other.key == null : key.equals(other.key));
    }

    @Override
    public int hashCode() {
        return 31 * (key == null ? 0 : key.hashCode()) + (receiverType == null ? 0 : receiverType.hashCode());
    }

    /**
     * The token box shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
