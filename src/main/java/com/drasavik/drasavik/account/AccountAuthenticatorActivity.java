/*
 * Signs the user in to Firebase with email and password, registers by linking an email credential
 * to the current anonymous user, re-authenticates a user who is already signed in with an account,
 * and sends password reset emails. onCreate sets up the form from the intent extras and the
 * current user. onStart sets isReauthenticate, which submit and the completion handlers read to
 * choose between re-authentication and a plain sign-in, and to decide whether synchronisation
 * starts. Switching between the login and registration forms uses MoveAnimation objects that slide
 * views by changing their margins, with the container swap chained on the last, longest-delayed
 * animation. Successful sign-in, registration or re-authentication updates FirebaseHelper and
 * finishes the activity; a failure shows an error text and re-enables the button that submit or
 * onRegister disabled.
 */
package com.drasavik.drasavik.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.drasavik.drasavik.Constants;
import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.User;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.tmdb.services.SynchroService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * A login screen that offers login via email/password.
 */
public class AccountAuthenticatorActivity extends AppCompatActivity {

    private static final String TAG = "DrasaVik";

    /**
     * Intent extra key read in onCreate. When it is true and a user is already signed in with an
     * account (not anonymous), a dialog that cannot be cancelled tells the user so, and its OK
     * button closes the screen.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "isAddingNewAccount";
    /**
     * Added only after a successful reauthenticate in submit. Firebase calls an AuthStateListener
     * once when it is added, so this runs right away with the current user. With a user it records
     * the analytics id, refreshes FirebaseHelper and finishes. Without one it shows the login
     * error and re-enables the button.
     */
    private final FirebaseAuth.AuthStateListener mAuthListener =
            new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser fUser = firebaseAuth.getCurrentUser();
                    if (fUser != null) {
                        // User is signed in
                        FirebaseAnalytics.getInstance(AccountAuthenticatorActivity.this).setUserId(fUser.getUid());
                        FirebaseHelper.getHelper().update();
                        if (!isReauthenticate) {
                            SynchroService.startSynchro(AccountAuthenticatorActivity.this);
                        }
                        finish();
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        loginButton.setEnabled(true);
                    }
                    // Removing itself makes the listener one-shot, so later sign-in changes do not
                    // finish the screen again or toggle the error text.
                    FirebaseAuth.getInstance().removeAuthStateListener(this);
                }
            };

    private Unbinder unbinder;

    @BindView(R.id.aa_warning)
    public TextView warningText;
    @BindView(R.id.acaBackLoginBtn)
    public Button rBackBtn;
    @BindView(R.id.acaDoRegisterBtn)
    public Button rDoRegisterBtn;
    @BindView(R.id.acaRegisterForgotBtn)
    public Button forgotBtn;
    @BindView(R.id.acaLoginBtn)
    public Button loginButton;
    @BindView(R.id.acaRegisterBtn)
    public Button registerBtn;
    @BindView(R.id.acaRegisterEmail)
    public TextView rEmailText;
    @BindView(R.id.acaRegisterPass)
    public TextView rPassText;
    @BindView(R.id.acaRegisterPass2)
    public TextView rPass2Text;
    @BindView(R.id.acaRegisterFirstName)
    public TextView rFirstNameText;
    @BindView(R.id.acaRegisterLastName)
    public TextView rLastNameText;
    @BindView(R.id.acaPasswordText)
    public TextView passText;
    @BindView(R.id.errorText)
    public TextView errorText;
    @BindView(R.id.rErrorText)
    public TextView rErrorText;
    @BindView(R.id.acaEmailText)
    public TextView emailText;
    @BindView(R.id.login_container)
    public View loginContainer;
    @BindView(R.id.register_container)
    public View registerContainer;
    /**
     * Which form is showing, set by showRegister and backToLogin.
     */
    private AccountState currentState = AccountState.LOGIN;
    /**
     * Snapshot of the Firebase user taken when login is submitted. The anonymous branch deletes it
     * and the re-authentication branch reauthenticates it.
     */
    private FirebaseUser oldUser;
    /**
     * Recomputed on each onStart as "signed in and not anonymous". It selects the reauthenticate
     * branch in submit and stops login and the listener from starting SynchroService.
     */
    private boolean isReauthenticate = false;
    private boolean deletedAnonymous = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_authenticator);
        // Binding must come after setContentView so the annotated views exist. Every click handler
        // and view field below depends on it.
        unbinder = ButterKnife.bind(this);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // In adding-account mode, an anonymous or absent user leaves the form as laid out.
        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
            if (user != null && !user.isAnonymous()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.add_more_account_title).setMessage(R.string.add_more_account_msg);
                // The dialog cannot be cancelled, so its OK button, which finishes the activity,
                // is the only way out.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
            }
        } else {
            // With no signed-in user, the layout's own defaults for the email field, register
            // button and warning stay as they are.
            if (user != null) {
                if (!user.isAnonymous()) {
                    // A user with an account can only re-authenticate, so the email is filled in
                    // and made read-only by removing its key listener. Registration is hidden
                    // because onRegister only links anonymous users.
                    emailText.setKeyListener(null);
                    emailText.setText(user.getEmail());
                    registerBtn.setVisibility(View.GONE);

                } else {
                    registerBtn.setVisibility(View.VISIBLE);
                }

                // A "showWarning" boolean extra decides whether the warning banner is visible for
                // a signed-in user.
                if (getIntent().getBooleanExtra("showWarning", false)) {
                    warningText.setVisibility(View.VISIBLE);
                } else {
                    warningText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Evaluated on every start rather than once in onCreate, so a user change while the screen
        // was stopped is taken into account.
        isReauthenticate = user != null && !user.isAnonymous();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @OnClick(R.id.acaRegisterBtn)
    public void showRegister() {
        currentState = AccountState.REGISTER;
        // initMargin is 50 dp in pixels and newMargin is the full container width. For example, at
        // density 2.0 and a width of 1080 px, each view slides from a margin of 100 px to a
        // leftMargin of -980 px and a rightMargin of 1180 px, out of sight.
        final int initMargin = (int) (50 * getResources().getDisplayMetrics().density);
        final int newMargin = loginContainer.getWidth();
        // Offsets of 0, 125, 250 and 375 ms with a 250 ms duration stagger the login views. The
        // last one ends at 625 ms, and its listener performs the swap.
        new MoveAnimation(initMargin, newMargin, emailText, true, 250, 0).start();
        new MoveAnimation(initMargin, newMargin, passText, false, 250, 125).start();
        new MoveAnimation(initMargin, newMargin, loginButton, true, 250, 250).start();
        MoveAnimation registerAnim = new MoveAnimation(initMargin, newMargin, registerBtn, false, 250, 375);
        registerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // setOutbound places each register view a full width to its side before the
                // container is shown. That is the start point the reversed slides move in from, so
                // the views do not appear in place first.
                loginContainer.setVisibility(View.GONE);
                setOutbound(rEmailText, newMargin, true);
                setOutbound(rFirstNameText, newMargin, false);
                setOutbound(rLastNameText, newMargin, true);
                setOutbound(emailText, newMargin, false);
                setOutbound(rPassText, newMargin, true);
                setOutbound(rPass2Text, newMargin, false);
                setOutbound(rDoRegisterBtn, newMargin, true);
                setOutbound(rBackBtn, newMargin, false);
                setOutbound(forgotBtn, newMargin, false);
                registerContainer.setVisibility(View.VISIBLE);

                // Reversed animations shrink the offset from newMargin back to zero, leaving each
                // view at the 50 dp margin on both sides.
                new MoveAnimation(initMargin, newMargin, rEmailText, true, 250, 0).reverse().start();
                new MoveAnimation(initMargin, newMargin, rFirstNameText, false, 250, 125).reverse().start();
                new MoveAnimation(initMargin, newMargin, rLastNameText, true, 250, 250).reverse().start();
                new MoveAnimation(initMargin, newMargin, rPassText, true, 250, 500).reverse().start();
                new MoveAnimation(initMargin, newMargin, rPass2Text, false, 250, 625).reverse().start();
                new MoveAnimation(initMargin, newMargin, rDoRegisterBtn, true, 250, 750).reverse().start();
                new MoveAnimation(initMargin, newMargin, rBackBtn, false, 250, 875).reverse().start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        registerAnim.start();
    }

    @OnClick(R.id.acaBackLoginBtn)
    public void backToLogin() {
        currentState = AccountState.LOGIN;
        final int initMargin = (int) (50 * getResources().getDisplayMetrics().density);
        final int newMargin = loginContainer.getWidth();
        new MoveAnimation(initMargin, newMargin, rEmailText, true, 250, 0).start();
        new MoveAnimation(initMargin, newMargin, rFirstNameText, false, 250, 125).start();
        new MoveAnimation(initMargin, newMargin, rLastNameText, true, 250, 250).start();
        new MoveAnimation(initMargin, newMargin, rPassText, true, 250, 500).start();
        new MoveAnimation(initMargin, newMargin, rPass2Text, false, 250, 625).start();
        new MoveAnimation(initMargin, newMargin, rDoRegisterBtn, true, 250, 750).start();
        // rBackBtn has the largest offset, 875 ms, so its animation ends last, at 1125 ms. Only
        // then is the register container hidden.
        MoveAnimation backAnim = new MoveAnimation(initMargin, newMargin, rBackBtn, false, 250, 875);
        backAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                registerContainer.setVisibility(View.GONE);
                setOutbound(emailText, newMargin, true);
                setOutbound(passText, newMargin, false);
                setOutbound(loginButton, newMargin, true);
                setOutbound(registerBtn, newMargin, false);
                setOutbound(forgotBtn, newMargin, false);
                loginContainer.setVisibility(View.VISIBLE);
                new MoveAnimation(initMargin, newMargin, emailText, true, 250, 0).reverse().start();
                new MoveAnimation(initMargin, newMargin, passText, false, 250, 125).reverse().start();
                new MoveAnimation(initMargin, newMargin, loginButton, true, 250, 250).reverse().start();
                new MoveAnimation(initMargin, newMargin, registerBtn, false, 250, 375).reverse().start();
                new MoveAnimation(initMargin, newMargin, forgotBtn, false, 250, 500).reverse().start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        backAnim.start();
    }

    /**
     * Shifts a view a whole width sideways without changing its size. With left true and newMargin
     * 1080, the margins become -1080 on the left and +1080 on the right. The parent must use
     * MarginLayoutParams, or the cast throws.
     */
    private void setOutbound(View view, int newMargin, boolean left) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        int direction = left ? -1 : 1;
        lp.leftMargin = direction * newMargin;
        lp.rightMargin = -direction * newMargin;
        view.setLayoutParams(lp);
    }

    @OnClick(R.id.acaRegisterForgotBtn)
    public void onForgot() {
        // An empty email is flagged on the field and no reset request is sent.
        if (emailText.getText().length() == 0) {
            emailText.setError(getString(R.string.must_be_fill));
        } else {
            FirebaseAuth.getInstance().sendPasswordResetEmail(emailText.getText().toString())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // An unknown email or a failing network is told, not reported as sent.
                            int message = task.isSuccessful() ? R.string.pass_email_send : R.string.pass_email_error;
                            Toast.makeText(AccountAuthenticatorActivity.this, getString(message), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @OnClick(R.id.acaDoRegisterBtn)
    public void onRegister() {
        // Every check runs rather than stopping at the first failure, so all empty fields are
        // flagged together. The button is disabled at the start to block double submits and
        // re-enabled on any error.
        boolean hasError = false;
        rErrorText.setVisibility(View.GONE);

        rDoRegisterBtn.setEnabled(false);
        if (rEmailText.getText().length() == 0) {
            rEmailText.setError(getString(R.string.must_be_fill));
            hasError = true;
        }
        if (rFirstNameText.getText().length() == 0) {
            rFirstNameText.setError(getString(R.string.must_be_fill));
            hasError = true;
        }
        if (rLastNameText.getText().length() == 0) {
            rLastNameText.setError(getString(R.string.must_be_fill));
            hasError = true;
        }
        if (rPassText.getText().length() == 0) {
            rPassText.setError(getString(R.string.must_be_fill));
            hasError = true;
        }
        if (rPass2Text.getText().length() == 0) {
            rPass2Text.setError(getString(R.string.must_be_fill));
            hasError = true;
        }
        // Two empty passwords are equal, so only the empty-field errors show. If the first is
        // filled and the second is empty, this mismatch message replaces the second field's
        // empty-field error.
        if (!rPassText.getText().toString().equals(rPass2Text.getText().toString())) {
            rPass2Text.setError(getString(R.string.pass_no_match));
            hasError = true;
        }
        if (hasError) {
            rDoRegisterBtn.setEnabled(true);
        } else {
            final String login = rEmailText.getText().toString();
            final String firstname = rFirstNameText.getText().toString();
            final String lastname = rLastNameText.getText().toString();
            String password = rPassText.getText().toString();

            AuthCredential credential = EmailAuthProvider.getCredential(login, password);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Registration links the email credential to the current anonymous user, so that user
            // becomes the registered account. No request is made when the current user is not
            // anonymous: the error shows and the button is enabled again.
            if (user != null && user.isAnonymous()) {
                user.linkWithCredential(credential)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // The local User holds only the names. It shadows the outer
                                    // FirebaseUser inside this callback. FirebaseHelper.update()
                                    // is called before updateUser.
                                    User user = new User();
                                    user.setFirstname(firstname);
                                    user.setLastname(lastname);
                                    FirebaseHelper.getHelper().update();
                                    FirebaseHelper.getHelper().updateUser(user);
                                    finish();
                                } else {
                                    rDoRegisterBtn.setEnabled(true);
                                    rErrorText.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            } else {
                rDoRegisterBtn.setEnabled(true);
                rErrorText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used by submit for a plain sign-in and after an anonymous user has been deleted. On success
     * the signed-in user from the result, not getCurrentUser, is handed to FirebaseHelper.
     * Synchronisation starts only when this is not a re-authentication.
     */
    private void login(String userName, String userPass) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(userName, userPass)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // User is signed in
                            FirebaseAnalytics.getInstance(AccountAuthenticatorActivity.this).setUserId(task.getResult().getUser().getUid());
                            FirebaseHelper.getHelper().update(task.getResult().getUser());
                            if (!isReauthenticate) {
                                SynchroService.startSynchro(AccountAuthenticatorActivity.this);
                            }
                            finish();
                        } else {
                            // The exception is logged, but the user only sees the generic error
                            // text.
                            Log.e(TAG, "Auth error", task.getException());
                            errorText.setVisibility(View.VISIBLE);
                            loginButton.setEnabled(true);
                        }
                    }
                });
    }

    @OnClick(R.id.acaLoginBtn)
    public void submit() {
        // Clears the previous error and disables the button until validation or the Firebase call
        // ends. Every failure path below re-enables it.
        errorText.setVisibility(View.GONE);
        loginButton.setEnabled(false);
        boolean hasError = false;

        if (emailText.getText().length() == 0) {
            hasError = true;
            emailText.setError(getString(R.string.must_be_fill));
        }

        if (passText.getText().length() == 0) {
            hasError = true;
            passText.setError(getString(R.string.must_be_fill));
        }

        if (hasError) {
            loginButton.setEnabled(true);
        } else {
            final String userName = emailText.getText().toString();
            final String userPass = passText.getText().toString();

            // Taken at submit time because the branches below act on this exact user, even if the
            // current user changes during the async calls.
            oldUser = FirebaseAuth.getInstance().getCurrentUser();
            // An anonymous user has its data removed and is deleted before the email sign-in.
            // Login runs only if the deletion succeeds; otherwise the error shows and the button
            // is enabled again.
            if (oldUser != null && oldUser.isAnonymous()) {
                // Data removal is requested before the Firebase delete starts.
                FirebaseHelper.getHelper().removeUser();
                oldUser.delete().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isComplete() && task.isSuccessful()) {
                            login(userName, userPass);
                        } else {
                            errorText.setVisibility(View.VISIBLE);
                            loginButton.setEnabled(true);
                        }
                    }
                });
            } else if (isReauthenticate) {
                AuthCredential auth = EmailAuthProvider.getCredential(userName, userPass);
                // Only a password the account accepts lets the listener close the screen.
                oldUser.reauthenticate(auth).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseAuth.getInstance().addAuthStateListener(mAuthListener);
                        } else {
                            errorText.setVisibility(View.VISIBLE);
                            loginButton.setEnabled(true);
                        }
                    }
                });
            } else {
                // No user is signed in, so a normal sign-in runs.
                login(userName, userPass);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void resetAccount(String userName, String userPass) {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            // removeAccountExplicitly exists from API 22. Older devices use the deprecated
            // removeAccount with no callback or handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(accounts[0]);
            } else {
                accountManager.removeAccount(accounts[0], null, null);
            }
        }

        Account account = new Account(userName, Constants.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, userPass, null);
        Tools.addSyncAdapter(account);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    private enum AccountState {
        LOGIN,
        REGISTER
    }

    /**
     * Slides a view by rewriting its layout margins on each frame rather than applying a
     * transformation. The final position is kept in the layout params after the animation ends,
     * and the view's real bounds move with it. The view's parent must use MarginLayoutParams.
     */
    private class MoveAnimation extends Animation {
        private final int initMargin;
        private final int finalMargin;
        private final View view;
        private final int left;
        private final int right;
        private boolean reverse = false;

        public MoveAnimation(int initMargin, int finalMargin, View view, boolean toLeft, int duration, int offset) {
            this.initMargin = initMargin;
            this.finalMargin = finalMargin;
            this.view = view;
            // The left and right signs are opposite, so one margin grows while the other shrinks
            // by the same amount. The view moves sideways with its width unchanged. With toLeft
            // true, left is -1 and right is 1.
            this.left = toLeft ? -1 : 1;
            this.right = !toLeft ? -1 : 1;
            setDuration(duration);
            setStartOffset(offset);

        }

        /**
         * Runs the offset from finalMargin back to zero, bringing a view in from the side. It
         * returns this so it can be chained before start().
         */
        public MoveAnimation reverse() {
            reverse = true;
            return this;
        }

        @Override
        public void start() {
            // Attaches this animation to its own view. The view then drives the frames and the
            // start offset.
            view.startAnimation(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // For example, with finalMargin 1080 and initMargin 100 at interpolatedTime 0.25, the
            // forward offset is 270 and the reverse offset is 810. With toLeft true, the forward
            // frame sets leftMargin -170 and rightMargin 370.
            int currentMargin;
            if (reverse) {
                currentMargin = finalMargin - (int) (finalMargin * interpolatedTime);
            } else {
                currentMargin = (int) (finalMargin * interpolatedTime);
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Top and bottom margins are kept as they are. Only the horizontal margins, each
            // offset from initMargin, change.
            lp.setMargins(
                    left * currentMargin + initMargin,
                    lp.topMargin,
                    right * currentMargin + initMargin,
                    lp.bottomMargin
            );
            view.setLayoutParams(lp);
        }
    }
}
