/*
 * Robolectric tests that drive the app's account flows end to end through a Host, which starts the
 * app, launches activities, lets pending work settle, reads remote data by path and records the
 * screens it visits. Each test gets a fresh host and checks screens, field errors, the Firebase
 * user and the local database. Most tests first seed an email account with remoteAccount, then
 * reach Home through home(). From there they sign in or register with signIn and menu, or enter
 * through addAccountIntent, which asks the authenticator the way AccountManager does.
 */
package com.drasavik.drasavik;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drasavik.drasavik.account.AccountAuthenticatorActivity;
import com.drasavik.drasavik.account.DrasavikAuthenticatorService;
import com.drasavik.drasavik.activities.AccountActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.User;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-6 of JOBS.md: launch, TMDB config and genres, sign in (from Home and from the system's
 * add account), register, forgotten password, account screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

    /**
     * Credentials of the seeded account, used by every sign-in; the wrong-password cases use a
     * literal instead.
     */
    private static final String EMAIL = "ada@example.com";
    private static final String PASS = "kestrel5";

    private Host host;

    @Before
    public void setUp() {
        // JUnit runs this before each test, so no host, activity or signed-in user carries over
        // between tests.
        host = Host.start();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test's assertion fails, so every started host is closed.
        host.close();
    }

    @Test
    public void launchSignsInAnonymouslyAndOpensHomeWithTheNoticeOnce() {
        host.launch();
        // visited lists screen names in launch order: the launcher screen, then Home.
        assertEquals(Arrays.asList("MainActivity", "HomeActivity"), host.visited);
        host.top(HomeActivity.class);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // The anonymous sign-in on launch registers exactly one system account of the app's type.
        assertEquals(1, AccountManager.get(host.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
        assertEquals(1, notices());
        // Accepting the notice must stop it from coming back: the second launch below keeps the
        // count at 1. getShownDialogs keeps dialogs shown earlier in the test, so a new notice
        // would make it 2. The account count staying at 1 shows the relaunch adds no second
        // account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        host.launch();
        host.top(HomeActivity.class);
        assertEquals(1, notices());
        assertEquals(1, AccountManager.get(host.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    }

    @Test
    public void launchStoresTmdbConfigAndGenres() {
        host.launch();
        DatabaseHelper db = DatabaseHelper.getHelper(host.app);
        // Both values are the ones the launch fetched and stored in the local config; the helper
        // is closed at the end of the test.
        assertEquals("http://127.0.0.1:8089/images/", db.getConfig().getBaseUrl());
        assertEquals("[w92, w154, w185, w342, w500, w780, original]", Arrays.toString(db.getConfig().getPosterSizes()));
        assertEquals(9, db.getGenreDAO().count());
        assertEquals("Sci-Fi & Fantasy", db.getGenreDAO().get(105).getName());
        db.close();
    }

    @Test
    public void signInFromHomeDropsTheAnonymousUserAndRestoresTheAccount() {
        // The returned uid is the email account's; home() then signs in a new anonymous user with
        // a different uid.
        String uid = remoteAccount();
        home();
        String anonymous = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AccountAuthenticatorActivity screen = menu(R.id.home_action_link, AccountAuthenticatorActivity.class);
        // The anonymous user has a remote record before sign-in; after a successful sign-in it is
        // gone (see the assertNull below).
        assertNotNull(host.read("users/" + anonymous));

        // With both fields empty, each gets the must_be_fill error and nothing is sent.
        signIn(screen, "", "");
        assertEquals(host.app.getString(R.string.must_be_fill), screen.emailText.getError().toString());
        assertEquals(host.app.getString(R.string.must_be_fill), screen.passText.getError().toString());
        signIn(screen, EMAIL, "wrong");
        assertEquals(View.VISIBLE, screen.errorText.getVisibility());
        assertEquals(host.app.getString(R.string.login_error), screen.errorText.getText().toString());
        // Identity, not equality: the very same screen instance must still be on top after a
        // failed sign-in.
        assertTrue(host.top() == screen);

        signIn(screen, EMAIL, PASS);
        host.top(HomeActivity.class);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertNull(host.read("users/" + anonymous));
        assertRestored();

        // An expired session brings the screen back, as Home does: only the account's password
        // closes it.
        screen = (AccountAuthenticatorActivity) host.launch(new Intent(host.app, AccountAuthenticatorActivity.class).putExtra("showWarning", true));
        // A wrong password leaves this instance on top with the error shown, as in the first
        // attempt.
        signIn(screen, EMAIL, "wrong");
        assertTrue(host.top() == screen);
        assertEquals(View.VISIBLE, screen.errorText.getVisibility());
        signIn(screen, EMAIL, PASS);
        host.top(HomeActivity.class);
    }

    @Test
    public void systemAddAccountOpensSignInOnceOnly() throws Exception {
        String uid = remoteAccount();
        home();
        host.launch(addAccountIntent());
        // Signing in through the authenticator's intent restores the same account data as signing
        // in from Home.
        signIn(host.top(AccountAuthenticatorActivity.class), EMAIL, PASS);
        host.top(HomeActivity.class);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertRestored();

        // With an account already present, the authenticator answers with a dialog instead of the
        // sign-in screen; confirming it leads back to Home.
        host.launch(addAccountIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.add_more_account_msg), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.top(HomeActivity.class);
    }

    @Test
    public void registerLinksTheAnonymousUserAndStoresTheNames() throws Exception {
        // Opened from the system's add account before the app ever signed in: no user to link, so
        // the error shows and the button can be tapped again.
        AccountAuthenticatorActivity early = (AccountAuthenticatorActivity) host.launch(addAccountIntent());
        early.registerBtn.performClick();
        // Runs main-thread work posted up to two seconds ahead, before the register fields are
        // used.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The same text in every field fills them all and makes the two passwords match, so the
        // error shown is not a field error.
        for (TextView field : Arrays.asList(early.rEmailText, early.rFirstNameText, early.rLastNameText, early.rPassText, early.rPass2Text)) {
            field.setText(PASS);
        }
        early.rDoRegisterBtn.performClick();
        host.settle();
        assertEquals(View.VISIBLE, early.rErrorText.getVisibility());
        // After the failure the register button is enabled again, so the user can retry.
        assertTrue(early.rDoRegisterBtn.isEnabled());
        // Closes the early screen before the normal launch below.
        host.back();

        home();
        // The user object is kept so the identity check further down can show registration links
        // this same user instead of creating a new one.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        AccountAuthenticatorActivity screen = menu(R.id.home_action_link, AccountAuthenticatorActivity.class);
        screen.registerBtn.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        host.settle();
        assertEquals(View.VISIBLE, screen.registerContainer.getVisibility());
        // First name left blank and a second password that differs: both errors must show and the
        // user must stay anonymous.
        screen.rEmailText.setText(EMAIL);
        screen.rLastNameText.setText("Wren");
        screen.rPassText.setText(PASS);
        screen.rPass2Text.setText(PASS + "x");
        screen.rDoRegisterBtn.performClick();
        host.settle();
        assertEquals(host.app.getString(R.string.must_be_fill), screen.rFirstNameText.getError().toString());
        assertEquals(host.app.getString(R.string.pass_no_match), screen.rPass2Text.getError().toString());
        assertTrue(user.isAnonymous());

        screen.rFirstNameText.setText("Ada");
        screen.rPass2Text.setText(PASS);
        screen.rDoRegisterBtn.performClick();
        host.settle();
        host.top(HomeActivity.class);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() == user);
        assertEquals(EMAIL, user.getEmail());
        // The names are stored as a map under users/<uid>/data; String.valueOf gives its map form.
        assertEquals("{firstname=Ada, lastname=Wren}", String.valueOf(host.read("users/" + user.getUid() + "/data")));
    }

    @Test
    public void forgottenPasswordSendsTheReset() {
        remoteAccount();
        home();
        AccountAuthenticatorActivity screen = menu(R.id.home_action_link, AccountAuthenticatorActivity.class);
        screen.forgotBtn.performClick();
        host.settle();
        // A reset needs an email; the empty field gets must_be_fill.
        assertEquals(host.app.getString(R.string.must_be_fill), screen.emailText.getError().toString());
        screen.emailText.setText(EMAIL);
        screen.forgotBtn.performClick();
        host.settle();
        assertEquals(host.app.getString(R.string.pass_email_send), ShadowToast.getTextOfLatestToast());
        // The sent reset is checked through the first log entry under the FirebaseAuth tag.
        assertEquals("password reset email sent to " + EMAIL, ShadowLog.getLogsForTag("FirebaseAuth").get(0).msg);
    }

    @Test
    public void accountScreenShowsAndSavesNamesAndPassword() {
        String uid = remoteAccount();
        home();
        // The menu offers the screen to signed-in users only; an anonymous one is told and it closes.
        host.launch(new Intent(host.app, AccountActivity.class));
        host.top(HomeActivity.class);
        // The toast names the reason Home came back instead of the account screen.
        assertEquals(host.app.getString(R.string.anonymous_account), ShadowToast.getTextOfLatestToast());
        signIn(menu(R.id.home_action_link, AccountAuthenticatorActivity.class), EMAIL, PASS);

        AccountActivity screen = menu(R.id.home_action_account, AccountActivity.class);
        assertEquals("Ada", screen.firstNameText.getText().toString());
        assertEquals("Wren", screen.lastNameText.getText().toString());
        assertEquals(EMAIL, screen.emailText.getText().toString());
        // A blank first name stops the save: the error shows and the remote names are unchanged.
        screen.firstNameText.setText("");
        screen.confirmBtn.performClick();
        host.settle();
        assertEquals(host.app.getString(R.string.must_be_fill), screen.firstNameText.getError().toString());
        assertEquals("{firstname=Ada, lastname=Wren}", String.valueOf(host.read("users/" + uid + "/data")));

        screen.firstNameText.setText("Adele");
        screen.lastNameText.setText("Grane");
        // The new password is checked by reauthenticating with it; the task is read without
        // waiting, so it must already be complete.
        screen.passText.setText("harrow7");
        screen.pass2Text.setText("harrow7");
        screen.confirmBtn.performClick();
        host.settle();
        assertEquals("{firstname=Adele, lastname=Grane}", String.valueOf(host.read("users/" + uid + "/data")));
        assertTrue(FirebaseAuth.getInstance().getCurrentUser()
                .reauthenticate(EmailAuthProvider.getCredential(EMAIL, "harrow7")).isSuccessful());
    }

    // ------------------------------------------------------------------------------------------

    /** Launches the app and dismisses the one-time notice: Home with an anonymous user. */
    private HomeActivity home() {
        host.launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice may not be showing (no dialog, or already dismissed), hence both checks.
        if (notice != null && notice.isShowing()) {
            notice.dismiss();
            host.settle();
        }
        return host.top(HomeActivity.class);
    }

    private int notices() {
        // Counts shown alert dialogs whose message is the anonymous notice, across the whole test.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && host.app.getString(R.string.anonymous_message)
                    .equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                count++;
            }
        }
        return count;
    }

    private void signIn(AccountAuthenticatorActivity screen, String email, String password) {
        screen.emailText.setText(email);
        screen.passText.setText(password);
        screen.loginButton.performClick();
        // Settling after the tap lets the sign-in finish before the caller asserts on the result.
        host.settle();
    }

    /** Taps Home's menu button, then the item, which must be shown. */
    private <T extends Activity> T menu(int item, Class<T> screen) {
        host.top(HomeActivity.class).menuBtn.performClick();
        host.settle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // This check is what proves the menu offers the item; the item is then run directly rather
        // than by tapping it.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        popup.getMenu().performIdentifierAction(item, 0);
        host.settle();
        return host.top(screen);
    }

    /**
     * An account made on another device, as the app writes it: its names, two followed series and
     * two watched episodes of the first. Nobody is signed in on this device afterwards.
     */
    private String remoteAccount() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Linking the email credential turns this anonymous user into the email account with the
        // same uid, so the writes below land under that account.
        FirebaseUser user = auth.signInAnonymously().getResult().getUser();
        user.linkWithCredential(EmailAuthProvider.getCredential(EMAIL, PASS));
        FirebaseHelper firebase = FirebaseHelper.getHelper();
        User names = new User();
        names.setFirstname("Ada");
        names.setLastname("Wren");
        firebase.updateUser(names);
        firebase.updateSerie(serie(5002L, "Copper Valley"));
        firebase.updateSerie(serie(5003L, "Starward Academy"));
        // Episodes 1 and 2 of the first series are watched; assertRestored also expects episode
        // 50020103 of that series to be present but unwatched.
        firebase.updateEpisode(watched(50020101L, 5002L));
        firebase.updateEpisode(watched(50020102L, 5002L));
        firebase.close();
        // Signing in anonymously again replaces the account's session, and deleting that new user
        // removes it; the linked account stays, and its uid is returned.
        auth.signInAnonymously().getResult().getUser().delete();
        return user.getUid();
    }

    private static Serie serie(long id, String name) {
        Serie serie = new Serie();
        serie.setId(id);
        serie.setDisplayName(name);
        // The paths are built from the id, e.g. 5002 gives "/5002-poster.png" and
        // "/5002-backdrop.png".
        serie.setDefaultPoster("/" + id + "-poster.png");
        serie.setDefaultFanart("/" + id + "-backdrop.png");
        return serie;
    }

    private static Episode watched(long id, long serieId) {
        Episode episode = new Episode();
        episode.setId(id);
        episode.setSerieId(serieId);
        episode.setWatched(true);
        episode.setWatchDate(new Date());
        return episode;
    }

    /** The account's series and watched episodes are back in the local database. */
    private void assertRestored() {
        DatabaseHelper db = DatabaseHelper.getHelper(host.app);
        // Names were written with setDisplayName and are read back with getName.
        assertEquals("Copper Valley", db.getSerieDAO().get(5002L).getName());
        assertEquals("Starward Academy", db.getSerieDAO().get(5003L).getName());
        assertTrue(db.getEpisodeDAO().get(50020101L).isWatched());
        assertTrue(db.getEpisodeDAO().get(50020102L).isWatched());
        // Only the episodes seeded as watched may come back watched.
        assertFalse(db.getEpisodeDAO().get(50020103L).isWatched());
        db.close();
    }


    /** Asks the authenticator for a new account as AccountManager does, through its binder. */
    private Intent addAccountIntent() throws Exception {
        // A one-element array lets the anonymous callback hand its result out; it is read right
        // after addAccount returns, so the result must arrive during the call.
        final Bundle[] answer = new Bundle[1];
        // The authenticator's binder checks that its caller holds this permission.
        shadowOf(host.app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(DrasavikAuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error from the authenticator fails the test with its message.
                throw new AssertionError(errorMessage);
            }
        }, Constants.ACCOUNT_TYPE, null, null, new Bundle());
        // KEY_INTENT holds the intent that opens the sign-in screen or the add-more-account
        // dialog.
        return answer[0].getParcelable(AccountManager.KEY_INTENT);
    }
}
