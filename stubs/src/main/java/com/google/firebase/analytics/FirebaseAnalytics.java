/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (com.google.firebase:firebase-analytics,
 * which no registry here serves). Only the members the app calls: events and the user id are kept
 * in the process and logged, nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        Log.i(TAG, "event " + name + " " + params);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }

    /**
     * Test hook, not in the library: the events logged so far, oldest first (name, params).
     */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /**
     * Test hook, not in the library: the last user id set.
     */
    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Test hook, not in the library: forgets the events and the user id.
     */
    public static synchronized void resetForTests() {
        if (instance != null) {
            synchronized (instance) {
                instance.events.clear();
                instance.userId = null;
            }
        }
    }
}
