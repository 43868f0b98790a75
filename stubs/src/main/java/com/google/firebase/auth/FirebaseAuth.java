/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (com.google.firebase:firebase-auth, which no
 * registry here serves). Only the members the app calls. Accounts are kept in the process:
 * anonymous users, and users linked to an email and password. Tasks are the real ones of
 * play-services-tasks; auth state listeners are called on the main thread.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";

    private static FirebaseAuth instance;

    /**
     * Users that have an email, by email.
     */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * Test hook, not in the library: forgets every account, the signed-in user and the listeners.
     */
    public static synchronized void resetForTests() {
        if (instance != null) {
            synchronized (instance) {
                instance.accounts.clear();
                instance.listeners.clear();
                instance.currentUser = null;
            }
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The listener hears the current state once, posted to the main thread, then again after
     * each sign-in or sign-out. A listener removed before a posted call runs is not called.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps the current user when it is anonymous; otherwise signs in a new anonymous user.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            setCurrentUser(new FirebaseUser(this, UUID.randomUUID().toString().replace("-", "")));
        }
        return Tasks.forResult(result(currentUser));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        setCurrentUser(user);
        return Tasks.forResult(result(user));
    }

    /**
     * Succeeds for a known email (the mail is only logged), fails for an unknown one.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        }
        Log.i(TAG, "password reset email sent to " + email);
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reload(FirebaseUser user) {
        if (user.deleted) {
            return Tasks.forException(new Exception("The user may have been deleted. (USER_NOT_FOUND)"));
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> updatePassword(FirebaseUser user, String password) {
        if (user.deleted) {
            return Tasks.forException(new Exception("The user may have been deleted. (USER_NOT_FOUND)"));
        }
        user.password = password;
        return Tasks.forResult(null);
    }

    /**
     * Gives an anonymous user the credential's email and password; the uid stays the same.
     */
    synchronized Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (user.deleted) {
            return Tasks.forException(new Exception("The user may have been deleted. (USER_NOT_FOUND)"));
        }
        if (!user.isAnonymous()) {
            return Tasks.forException(new Exception("User has already been linked to the given provider."));
        }
        if (accounts.containsKey(credential.email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        user.email = credential.email;
        user.password = credential.password;
        accounts.put(user.email, user);
        return Tasks.forResult(result(user));
    }

    synchronized Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        if (user.deleted || user.isAnonymous() || !user.email.equals(credential.email)
                || !user.password.equals(credential.password)) {
            return Tasks.forException(new Exception("The supplied credentials do not match this user."));
        }
        return Tasks.forResult(null);
    }

    /**
     * Removes the user; when it is the signed-in one, the listeners hear the sign-out.
     */
    synchronized Task<Void> delete(FirebaseUser user) {
        if (user.deleted) {
            return Tasks.forException(new Exception("The user may have been deleted. (USER_NOT_FOUND)"));
        }
        user.deleted = true;
        if (user.email != null) {
            accounts.remove(user.email);
        }
        if (user == currentUser) {
            setCurrentUser(null);
        }
        return Tasks.forResult(null);
    }

    private void setCurrentUser(FirebaseUser user) {
        if (user == currentUser) {
            return;
        }
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }
}
