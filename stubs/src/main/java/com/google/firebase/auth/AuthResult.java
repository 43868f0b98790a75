/*
 * Stand-in for com.google.firebase.auth.AuthResult (com.google.firebase:firebase-auth, which no
 * registry here serves): the result of a sign-in or a link.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
