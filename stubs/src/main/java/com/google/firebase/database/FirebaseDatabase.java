/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (com.google.firebase:firebase-database,
 * which no registry here serves): a small working replacement that keeps the tree in the process.
 * Writes apply at once (ServerValue.TIMESTAMP becomes the current time); child listeners hear the
 * writes made in the process on the main thread; single value reads answer from the tree.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /**
     * Orders keys as the database does: keys that are 32-bit integers first, by value, then the
     * others as strings.
     */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return compareKeys(a, b);
        }
    };

    /**
     * Null when empty, else a node. Nodes are TreeMaps in key order holding nodes or Long, Double,
     * Boolean and String leaves; empty nodes are never kept. A node is never changed once in the
     * tree (writes copy the nodes along their path), so snapshots share them.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Test hook, not in the library: empties the tree and drops every child listener (events
     * already posted for them are not delivered).
     */
    public static synchronized void resetForTests() {
        if (instance != null) {
            synchronized (instance) {
                instance.root = null;
                for (Registration registration : instance.registrations) {
                    registration.active = false;
                }
                instance.registrations.clear();
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized void set(List<String> path, Object value) {
        root = put(root, path, 0, normalize(value, System.currentTimeMillis()));
        raiseEvents(path);
    }

    synchronized void update(List<String> path, Map<String, Object> update) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(split(entry.getKey()));
            root = put(root, childPath, 0, normalize(entry.getValue(), now));
        }
        raiseEvents(path);
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, listener);
        registration.view = view(query);
        registrations.add(registration);
        raiseEvents(registration, new LinkedHashMap<String, Object>(), registration.view);
    }

    synchronized void removeChildListener(Query query, ChildEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(query.path)
                    && (query.isPlain() || registration.query.sameQuery(query))) {
                registration.active = false;
                it.remove();
            }
        }
    }

    void readOnce(Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (this) {
            Object value;
            if (query.isPlain()) {
                value = get(root, query.path);
            } else {
                LinkedHashMap<String, Object> view = view(query);
                value = view.isEmpty() ? null : Collections.unmodifiableMap(view);
            }
            snapshot = new DataSnapshot(new DatabaseReference(this, query.path), value);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
        } else {
            listener.onDataChange(snapshot);
        }
    }

    /**
     * Diffs the view of every listener whose location is on the written path (above, at or below
     * it) against its last view.
     */
    private void raiseEvents(List<String> writePath) {
        for (Registration registration : registrations) {
            List<String> at = registration.query.path;
            int n = Math.min(at.size(), writePath.size());
            if (at.subList(0, n).equals(writePath.subList(0, n))) {
                LinkedHashMap<String, Object> before = registration.view;
                registration.view = view(registration.query);
                raiseEvents(registration, before, registration.view);
            }
        }
    }

    /**
     * Posts to the main thread, in this order: removed (children gone or out of the query),
     * added (new children or come into the query), changed (children whose value differs).
     */
    private void raiseEvents(Registration registration, LinkedHashMap<String, Object> before,
                             LinkedHashMap<String, Object> after) {
        DatabaseReference at = new DatabaseReference(this, registration.query.path);
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                post(registration, Event.REMOVED, snapshot(at, entry), null);
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            if (!before.containsKey(entry.getKey())) {
                post(registration, Event.ADDED, snapshot(at, entry), previous);
            }
            previous = entry.getKey();
        }
        previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            if (before.containsKey(entry.getKey()) && !before.get(entry.getKey()).equals(entry.getValue())) {
                post(registration, Event.CHANGED, snapshot(at, entry), previous);
            }
            previous = entry.getKey();
        }
    }

    private static DataSnapshot snapshot(DatabaseReference at, Map.Entry<String, Object> entry) {
        return new DataSnapshot(at.child(entry.getKey()), entry.getValue());
    }

    private void post(final Registration registration, final Event event, final DataSnapshot snapshot,
                      final String previous) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                switch (event) {
                    case ADDED:
                        registration.listener.onChildAdded(snapshot, previous);
                        break;
                    case CHANGED:
                        registration.listener.onChildChanged(snapshot, previous);
                        break;
                    case REMOVED:
                        registration.listener.onChildRemoved(snapshot);
                        break;
                }
            }
        });
    }

    /**
     * The children the query keeps, in its order.
     */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> view(Query query) {
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        Object node = get(root, query.path);
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : query.select((Map<String, Object>) node)) {
                view.put(entry.getKey(), entry.getValue());
            }
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /**
     * Returns node with value at path (null removes), copying the nodes along the path. A leaf on
     * the path is replaced by a node; emptied nodes disappear.
     */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        if (!(node instanceof Map)) {
            if (value == null) {
                return node;
            }
            node = null;
        }
        TreeMap<String, Object> copy = node == null
                ? new TreeMap<String, Object>(KEY_ORDER) : new TreeMap<>((TreeMap<String, Object>) node);
        String key = path.get(i);
        Object child = put(copy.get(key), path, i + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * Maps become nodes (null entries dropped, empty ones null), whole numbers Long, other numbers
     * Double, and ServerValue.TIMESTAMP the time of the write.
     */
    private static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return now;
            }
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = normalize(entry.getValue(), now);
                if (child != null) {
                    node.put(entry.getKey().toString(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        throw new DatabaseException("The stand-in cannot store a value of type " + value.getClass().getName());
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        } else if (ia != null) {
            return -1;
        } else if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    private enum Event {
        ADDED, CHANGED, REMOVED
    }

    private static class Registration {
        final Query query;
        final ChildEventListener listener;
        LinkedHashMap<String, Object> view;
        volatile boolean active = true;

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
