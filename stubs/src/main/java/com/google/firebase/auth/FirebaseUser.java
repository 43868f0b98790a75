/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (com.google.firebase:firebase-auth, which no
 * registry here serves). Only the members the app calls; the state lives in the FirebaseAuth
 * stand-in of this process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    /**
     * Null while the user is anonymous.
     */
    String email;
    String password;
    boolean deleted;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        synchronized (auth) {
            return email == null;
        }
    }

    public String getEmail() {
        synchronized (auth) {
            return email;
        }
    }

    public Task<Void> reload() {
        return auth.reload(this);
    }

    public Task<Void> updatePassword(String password) {
        return auth.updatePassword(this, password);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }

    public Task<Void> delete() {
        return auth.delete(this);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return auth.reauthenticate(this, credential);
    }
}
