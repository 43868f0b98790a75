/*
 * Acts as the launch screen. It starts background fetches of TMDB configuration and genres, then
 * waits for Firebase authentication before opening HomeActivity. The auth state listener is
 * attached in onStart and removed in onStop, and it drives the whole flow: with no user it starts
 * an anonymous sign-in, and once a user exists it runs pushHome. The signIn and pushed flags are
 * shared between these callbacks, so repeated notifications neither start a second sign-in nor
 * open HomeActivity twice.
 */
package com.drasavik.drasavik.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.drasavik.drasavik.Constants;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.OldDatabaseHelper;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.tmdb.services.SynchroService;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends DrasaVikActivity {

    private static String TAG = MainActivity.class.getName();

    /**
     * True while an anonymous sign-in is in flight or has succeeded. It is reset to false on
     * failure so a later signed-out notification can try again.
     */
    private boolean signIn;
    /**
     * Set before pushHome runs, so later signed-in notifications do not repeat the database
     * cleanup or the navigation.
     */
    private boolean pushed;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    public MainActivity() {
        super("Main");
        setListen(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TmdbIntentServices.startActionConfig(this, false);
        TmdbIntentServices.startGetGenres(this,false);

        Tools.initImageLoader(this);

        mAuth = FirebaseAuth.getInstance();
        // Both flags start false on every creation; they are not kept across a recreated activity.
        pushed = false;
        signIn = false;
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Firebase calls this listener when it is registered and again on each sign-in or
                // sign-out, so it can run several times for one activity.
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    if (!pushed) {
                        pushed = true;
                        DatabaseHelper helper = DatabaseHelper.getHelper(MainActivity.this);
                        // Deletes the serie row with id 0 through the DAO, then closes this local
                        // helper before leaving the screen.
                        helper.getSerieDAO().delete(0L);
                        helper.close();
                        pushHome();
                    }
                } else {
                    // User is signed out
                    if (!signIn) {
                        signIn = true;
                        mAuth.signInAnonymously()
                                .addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
                                        // If sign in fails, display a message to the user. If sign in succeeds
                                        // the auth state listener will be notified and logic to handle the
                                        // signed in user can be handled in the listener.
                                        if (!task.isSuccessful()) {
                                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                                    Toast.LENGTH_SHORT).show();
                                            signIn = false;
                                        } else {
                                            // The sync account is created only when the lookup for
                                            // Constants.ACCOUNT_TYPE returns an empty array.
                                            AccountManager accountManager = AccountManager.get(MainActivity.this);
                                            Account[] accounts = accountManager.getAccountsByType(
                                                    Constants.ACCOUNT_TYPE);
                                            // create an account on accountmanager
                                            if (accounts.length == 0) {
                                                Tools.createSyncAccount(MainActivity.this);
                                            }
                                        }
                                        // Runs after both outcomes, so the SHOW_ANONYMOUS
                                        // preference is set true even when sign-in failed.
                                        Tools.setPrefValue(MainActivity.this, Constants.SHOW_ANONYMOUS, true);
                                    }
                                });
                    }
                }

            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        Tools.checkPlayServices(this);
        // Registering the listener here triggers the first auth check; no sign-in or navigation
        // happens before onStart.
        mAuth.addAuthStateListener(mAuthListener);
    }


    @Override
    public void onStop() {
        mAuth.removeAuthStateListener(mAuthListener);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Called only from the signed-in branch of the listener, so getCurrentUser is expected to be
     * non-null and its uid becomes the Analytics user id. Before navigating, it refreshes Firebase
     * data and starts synchronisation when the needSynchro preference is true. It then queues a
     * migration when a legacy drasavik.db file holds at least one serie, and creates the sync
     * account.
     */
    private void pushHome() {
        // get current user
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        FirebaseHelper.getHelper().update();

        FirebaseAnalytics.getInstance(this).setUserId(user.getUid());
        // if needed launch synchro
        if (Tools.getPrefBoolean(this, "needSynchro")) {
            Log.i(TAG, "LAUNCHING SYNCHRO");
            SynchroService.startSynchro(this);
        }
        // a legacy database holding series is moved to TMDB
        if (getDatabasePath("drasavik.db").exists()) {
            OldDatabaseHelper oldHelper = OldDatabaseHelper.getHelper(this);
            // An existing legacy file with zero series is left alone, and only its helper is
            // closed.
            if (oldHelper.countSerie() > 0) {
                TmdbIntentServices.migrateSerie(this);
            }
            oldHelper.close();
        }

        // Called here unconditionally, without the account lookup used after anonymous sign-in.
        Tools.createSyncAccount(this);

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back from HomeActivity does not
        // return here.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return false;
    }


}
