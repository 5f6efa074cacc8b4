// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging value taken from the
// in-memory tree (see Repo). getValue() hands out fresh copies, so callers may change them.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return Repo.toPlain(mValue);
    }

    public <T> T getValue(Class<T> valueType) {
        Object value = getValue();
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (valueType == Integer.class) {
                return valueType.cast(number.intValue());
            }
            if (valueType == Long.class) {
                return valueType.cast(number.longValue());
            }
            if (valueType == Double.class) {
                return valueType.cast(number.doubleValue());
            }
        }
        if (valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        // Real Firebase maps a Map value onto a class with a no-argument constructor; this stub
        // throws unless the value already has the type or is a number asked for as Integer, Long
        // or Double.
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getName());
    }

    public DataSnapshot child(String path) {
        List<String> segments = Repo.split(path);
        String key = segments.isEmpty() ? mKey : segments.get(segments.size() - 1);
        return new DataSnapshot(key, Repo.read(mValue, segments));
    }

    /** The children in key order, or in the query's order for a query's snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public boolean hasChildren() {
        return mValue instanceof Map;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public boolean exists() {
        return mValue != null;
    }
}
