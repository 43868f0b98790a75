/*
 * Stand-in for com.google.firebase.database.ServerValue (com.google.firebase:firebase-database,
 * which no registry here serves). TIMESTAMP is a placeholder the database stand-in replaces with
 * the current time in milliseconds (a Long) when it is written.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
