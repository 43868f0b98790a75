/*
 * Stand-in for com.google.firebase.auth.AuthCredential (com.google.firebase:firebase-auth, which
 * no registry here serves). Only email credentials exist here (EmailAuthProvider).
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
