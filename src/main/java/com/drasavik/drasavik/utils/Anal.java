/*
 * Static helpers that each log one Firebase Analytics event carrying a single string parameter, so
 * a caller records a screen, a mark-as-viewed action, a notification action, a follow or a search
 * with one call.
 */
package com.drasavik.drasavik.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Anal {

    /**
     * FirebaseAnalytics.getInstance is fetched on each call rather than kept in a field, so no
     * Context is held between calls; every method here follows this pattern.
     */
    public static void trackScreen(Context ctxt, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(ctxt).logEvent("screen", params);
    }

    public static void trackMarkView(Context ctxt, String where) {
        Bundle params = new Bundle();
        params.putString("from", where);
        FirebaseAnalytics.getInstance(ctxt).logEvent("markAsView", params);
    }

    public static void trackNotification(Context ctxt, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        FirebaseAnalytics.getInstance(ctxt).logEvent("notification", params);
    }

    public static void trackFollow(Context ctxt, String from) {
        Bundle params = new Bundle();
        params.putString("from", from);
        FirebaseAnalytics.getInstance(ctxt).logEvent("follow", params);
    }

    public static void trackSearch(Context ctxt, String keyword) {
        Bundle params = new Bundle();
        params.putString("keyword", keyword);
        FirebaseAnalytics.getInstance(ctxt).logEvent("search", params);
    }

}
