/*
 * Stand-in for com.google.firebase.crash.FirebaseCrash (com.google.firebase:firebase-crash, which
 * no registry here serves): report only logs the throwable.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
