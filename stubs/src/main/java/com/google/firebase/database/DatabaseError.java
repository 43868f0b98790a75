/*
 * Stand-in for com.google.firebase.database.DatabaseError (com.google.firebase:firebase-database,
 * which no registry here serves). The in-process database never fails a read, so nothing here
 * creates one; the type is what the listeners take.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
