/*
 * Stand-in for com.google.firebase.database.ChildEventListener (com.google.firebase:firebase-database,
 * which no registry here serves).
 */
package com.google.firebase.database;

/**
 * Child event callbacks; the in-process database here never calls onChildMoved or onCancelled.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
