// Part of the Firebase Realtime Database stand-in: the process-wide in-memory tree and its value
// listeners. Objects are TreeMaps in Firebase key order, leaves are String, Boolean, Long or
// Double, and a missing or emptied node is null. A write copies the maps along its path and never
// changes a published map, so snapshots can keep the values they were given. Listener calls are
// posted to the main looper, never made inside the write.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

final class Repo {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random sRandom = new Random();

    /** Keys that are 32-bit integers come first in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = asInt(a);
            Integer intB = asInt(b);
            if (intA != null && intB != null && !intA.equals(intB)) {
                return intA.compareTo(intB);
            }
            if (intA != null && intB == null) {
                return -1;
            }
            if (intA == null && intB != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static Object sRoot;
    private static final List<Registration> sRegistrations = new ArrayList<>();
    private static long sLastPushTime;
    private static final int[] sLastPushRandom = new int[12];

    private static final class Registration {
        final Query mQuery;
        final ValueEventListener mListener;
        final boolean mOnce;
        Object mLast;

        Registration(Query query, ValueEventListener listener, boolean once) {
            mQuery = query;
            mListener = listener;
            mOnce = once;
        }
    }

    private Repo() {
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        // Real Firebase's child() throws DatabaseException for path characters such as '.', '#',
        // '$', '[' and ']'; this stub keeps any text between slashes as a segment.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static Object read(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /** Applies every write (path to value, null deletes) as one change, then tells the listeners. */
    static synchronized void write(Map<List<String>, Object> writes) {
        Map<List<String>, Object> normalized = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
            normalized.put(entry.getKey(), normalize(entry.getValue()));
        }
        Object root = sRoot;
        for (Map.Entry<List<String>, Object> entry : normalized.entrySet()) {
            root = with(root, entry.getKey(), 0, entry.getValue());
        }
        sRoot = root;
        notifyListeners(normalized.keySet());
    }

    static synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        registration.mLast = query.view(sRoot);
        sRegistrations.add(registration);
        deliver(registration, registration.mLast);
    }

    /** Drops the listener's registrations at the path; their pending calls are dropped too. */
    static synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(sRegistrations)) {
            if (registration.mListener == listener && registration.mQuery.mPath.equals(path)) {
                sRegistrations.remove(registration);
            }
        }
    }

    static synchronized void reset() {
        sRoot = null;
        sRegistrations.clear();
    }

    /** A unique key: 8 characters of time, then 12 random ones counted up within one millisecond. */
    static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == sLastPushTime) {
            int i = sLastPushRandom.length - 1;
            while (i >= 0 && sLastPushRandom[i] == PUSH_CHARS.length() - 1) {
                sLastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                sLastPushRandom[i]++;
            }
        } else {
            sLastPushTime = now;
            for (int i = 0; i < sLastPushRandom.length; i++) {
                sLastPushRandom[i] = sRandom.nextInt(PUSH_CHARS.length());
            }
        }
        char[] key = new char[8 + sLastPushRandom.length];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % PUSH_CHARS.length()));
            time /= PUSH_CHARS.length();
        }
        for (int i = 0; i < sLastPushRandom.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(sLastPushRandom[i]);
        }
        return new String(key);
    }

    /** The value as callers get it: HashMap, ArrayList for keys 0..n-1, Long, Double, String, Boolean. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        boolean isList = true;
        for (int i = 0; i < map.size(); i++) {
            if (!map.containsKey(Integer.toString(i))) {
                isList = false;
                break;
            }
        }
        // Real Firebase gives a List, with null in the gaps, when all keys are integers and more
        // than half the slots from 0 to the largest key are filled; this stub makes a list only
        // for keys 0 to n-1 with no gap, so keys 0, 1 and 3 give a HashMap here.
        if (isList) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) {
                list.add(toPlain(map.get(Integer.toString(i))));
            }
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    /** Order of values for orderByChild: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.floor(number) && !Double.isInfinite(number)) {
                return (long) number;
            }
            return number;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    // Real Firebase throws DatabaseException for keys that are empty or contain
                    // characters such as '.', '#', '$', '[' or ']'; this stub stores any key in
                    // its String.valueOf form.
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) {
                    map.put(Integer.toString(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Real Firebase writes other objects, such as classes with getters or public fields,
        // through its bean mapping; this stub throws for every type not handled above.
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName());
    }

    /** A copy of node with value at path; only the maps along the path are copied. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((SortedMap<String, Object>) node)
                : new TreeMap<String, Object>(KEY_ORDER);
        String segment = path.get(index);
        Object child = with(copy.get(segment), path, index + 1, value);
        if (child == null) {
            copy.remove(segment);
        } else {
            copy.put(segment, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static void notifyListeners(Collection<List<String>> written) {
        for (Registration registration : sRegistrations) {
            if (registration.mOnce || !touches(registration.mQuery.mPath, written)) {
                continue;
            }
            Object now = registration.mQuery.view(sRoot);
            if (now == null ? registration.mLast == null : now.equals(registration.mLast)) {
                continue;
            }
            registration.mLast = now;
            deliver(registration, now);
        }
    }

    /** A write at or below the path, or above it, can change what is seen there. */
    private static boolean touches(List<String> path, Collection<List<String>> written) {
        for (List<String> writtenPath : written) {
            int common = Math.min(path.size(), writtenPath.size());
            if (path.subList(0, common).equals(writtenPath.subList(0, common))) {
                return true;
            }
        }
        return false;
    }

    private static void deliver(final Registration registration, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(registration.mQuery.getKeyOfPath(), value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (Repo.class) {
                    if (!sRegistrations.contains(registration)) {
                        return;
                    }
                    if (registration.mOnce) {
                        sRegistrations.remove(registration);
                    }
                }
                registration.mListener.onDataChange(snapshot);
            }
        });
    }
}
