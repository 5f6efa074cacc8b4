// Stand-in for Firebase Realtime Database's Query over the in-memory tree (see Repo): children
// ordered by key or by a child's value, kept by equalTo, and cut to the last n by limitToLast;
// value listeners are added to it and removed from it.
package com.google.firebase.database;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final int ORDER_NONE = 0;
    private static final int ORDER_BY_KEY = 1;
    private static final int ORDER_BY_CHILD = 2;

    final List<String> mPath;
    private final int mOrder;
    private final List<String> mOrderChild;
    private final boolean mHasEqualTo;
    private final Object mEqualTo;
    private final int mLimitToLast;

    Query(List<String> path) {
        this(path, ORDER_NONE, null, false, null, 0);
    }

    private Query(List<String> path, int order, List<String> orderChild, boolean hasEqualTo, Object equalTo, int limitToLast) {
        mPath = path;
        mOrder = order;
        mOrderChild = orderChild;
        mHasEqualTo = hasEqualTo;
        mEqualTo = equalTo;
        mLimitToLast = limitToLast;
    }

    /**
     * Real Firebase throws IllegalArgumentException when a second orderBy call is made on one
     * query; this stub replaces the earlier order instead, and orderByKey does the same.
     */
    public Query orderByChild(String path) {
        return new Query(mPath, ORDER_BY_CHILD, Repo.split(path), mHasEqualTo, mEqualTo, mLimitToLast);
    }

    public Query orderByKey() {
        return new Query(mPath, ORDER_BY_KEY, null, mHasEqualTo, mEqualTo, mLimitToLast);
    }

    public Query equalTo(String value) {
        return new Query(mPath, mOrder, mOrderChild, true, value, mLimitToLast);
    }

    /**
     * Real Firebase throws IllegalArgumentException for a limit of zero or less and for a second
     * limit call; here a later call replaces the earlier limit, and a limit of zero or less cuts
     * nothing.
     */
    public Query limitToLast(int limit) {
        return new Query(mPath, mOrder, mOrderChild, mHasEqualTo, mEqualTo, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.unlisten(mPath, listener);
    }

    String getKeyOfPath() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** What this query sees in the tree under root: the node itself, or its chosen children in order. */
    Object view(Object root) {
        Object node = Repo.read(root, mPath);
        if (mOrder == ORDER_NONE && !mHasEqualTo && mLimitToLast == 0) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            if (!mHasEqualTo || Repo.compareValues(orderValue(entry), mEqualTo) == 0) {
                children.add(new AbstractMap.SimpleEntry<>((String) entry.getKey(), entry.getValue()));
            }
        }
        if (mOrder == ORDER_BY_CHILD) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int result = Repo.compareValues(orderValue(a), orderValue(b));
                    return result != 0 ? result : Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (mLimitToLast > 0 && children.size() > mLimitToLast) {
            children = children.subList(children.size() - mLimitToLast, children.size());
        }
        if (children.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result;
    }

    private Object orderValue(Map.Entry<?, ?> child) {
        if (mOrder == ORDER_BY_CHILD) {
            return Repo.read(child.getValue(), mOrderChild);
        }
        return child.getKey();
    }
}
