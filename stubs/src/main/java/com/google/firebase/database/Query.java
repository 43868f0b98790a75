/*
 * Stand-in for com.google.firebase.database.Query (com.google.firebase:firebase-database, which no
 * registry here serves). Only the members the app calls: orderByChild with startAt(double, String)
 * or equalTo(double), child listeners and single value reads. The tree and the listeners live in
 * the FirebaseDatabase stand-in.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    /**
     * Child path the children are ordered by, or null for key order (no filter then).
     */
    final List<String> orderBy;
    final Double startValue;
    final String startKey;
    final Double equalValue;

    Query(FirebaseDatabase database, List<String> path, List<String> orderBy, Double startValue,
          String startKey, Double equalValue) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.startValue = startValue;
        this.startKey = startKey;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, FirebaseDatabase.split(path), null, null, null);
    }

    /**
     * Keeps the children whose ordered child sorts at or after (value, key): nulls and booleans
     * sort before numbers, strings and nodes after them, ties are broken by key.
     */
    public Query startAt(double value, String key) {
        return new Query(database, path, orderBy, value, key, equalValue);
    }

    /**
     * Keeps the children whose ordered child is a number equal to value.
     */
    public Query equalTo(double value) {
        return new Query(database, path, orderBy, startValue, startKey, value);
    }

    /**
     * Hears, on the main thread, onChildAdded for each child already in the query, then every
     * write made in this process that adds, changes or removes a child of the query, or moves one
     * into or out of it.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    /**
     * On a plain reference this removes the listener from every query at that location.
     */
    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(this, listener);
    }

    /**
     * Asked on the main thread, the answer is posted to the main thread. Asked on another thread,
     * it is given on that thread before this returns, so a thread that then waits for it never
     * depends on the main thread.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(this, listener);
    }

    boolean isPlain() {
        return orderBy == null;
    }

    boolean sameQuery(Query other) {
        return path.equals(other.path) && equal(orderBy, other.orderBy) && equal(startValue, other.startValue)
                && equal(startKey, other.startKey) && equal(equalValue, other.equalValue);
    }

    /**
     * The children of node that this query keeps, in its order.
     */
    List<Map.Entry<String, Object>> select(Map<String, Object> node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> entry : node.entrySet()) {
            if (keeps(entry)) {
                entries.add(entry);
            }
        }
        if (orderBy != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(orderedValue(a.getValue()), orderedValue(b.getValue()));
                    return c != 0 ? c : FirebaseDatabase.compareKeys(a.getKey(), b.getKey());
                }
            });
        }
        return entries;
    }

    private boolean keeps(Map.Entry<String, Object> entry) {
        if (orderBy == null) {
            return true;
        }
        Object value = orderedValue(entry.getValue());
        if (equalValue != null && !(value instanceof Number && compareValues(value, equalValue) == 0)) {
            return false;
        }
        if (startValue != null) {
            int c = compareValues(value, startValue);
            if (c < 0 || (c == 0 && startKey != null && FirebaseDatabase.compareKeys(entry.getKey(), startKey) < 0)) {
                return false;
            }
        }
        return true;
    }

    private Object orderedValue(Object child) {
        return FirebaseDatabase.get(child, orderBy);
    }

    /**
     * Orders null, false, true, numbers, strings, then nodes.
     */
    private static int compareValues(Object a, Object b) {
        int c = rank(a) - rank(b);
        if (c != 0) {
            return c;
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
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
