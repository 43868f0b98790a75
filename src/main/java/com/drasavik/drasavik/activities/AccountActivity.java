/*
 * Account settings screen for a signed-in Firebase user who is not anonymous. On each start it
 * checks the current user and closes with a toast if there is none or the user is anonymous.
 * Otherwise it shows a loading state, reads the user node once to fill the name fields, and shows
 * the account email. The confirm button checks that both names are filled, and checks the password
 * pair only when a new password was typed. It then writes the names through FirebaseHelper and,
 * when a password was given, updates it on the Firebase user. doLoading and stopLoading toggle the
 * button and the animated loader around the read.
 */
package com.drasavik.drasavik.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.model.db.User;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.model.firebase.UserRef;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class AccountActivity extends DrasaVikActivity {

    private static final String TAG = AccountActivity.class.getName();

    @BindView(R.id.accFirstName)
    public EditText firstNameText;
    @BindView(R.id.accLastName)
    public EditText lastNameText;
    @BindView(R.id.accEmail)
    public EditText emailText;
    @BindView(R.id.accPass)
    public EditText passText;
    @BindView(R.id.accPass2)
    public EditText pass2Text;
    @BindView(R.id.accConfirmBtn)
    public Button confirmBtn;
    @BindView(R.id.accErrorText)
    public TextView errorText;
    @BindView(R.id.accLoader)
    public ImageView loader;

    /**
     * This is the node the one-time listener was attached to; it is fetched again on every
     * updateUI.
     */
    private DatabaseReference userNode;

    /**
     * Fills the name fields once from the user node, then ends the loading state, which a failed
     * read ends too. The null checks skip fields that were cleared by unbind.
     */
    private ValueEventListener userValueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            UserRef user = dataSnapshot.getValue(UserRef.class);

            if (firstNameText != null) {

                firstNameText.setText(user.getFirstname());

            }
            if (lastNameText != null) {

                lastNameText.setText(user.getLastname());

            }

            stopLoading();

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

            Log.e(TAG,"Can't query user on Firebase", databaseError.toException());
            // The form is given back, empty, so it can still be sent.
            stopLoading();

        }

    };

    public AccountActivity() {

        // Passes "Account", the simple class name with "Activity" removed.
        super(AccountActivity.class.getSimpleName().replace("Activity", ""));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        internalCreate(R.layout.activity_account, false);

    }

    @Override
    public void onStart() {

        super.onStart();

        // This runs on every start, so returning to the screen reads the node again and overwrites
        // any name edits that were not yet sent.
        updateUI();

    }

    private void updateUI() {

        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();

        // One combined test makes both cases close the screen; the inner branch only picks the
        // message.
        if (fUser == null || fUser.isAnonymous()) {

            if (fUser == null) {

                Toast.makeText(this, R.string.no_account, Toast.LENGTH_LONG).show();

            } else if (fUser.isAnonymous()) {

                Toast.makeText(this, R.string.anonymous_account, Toast.LENGTH_LONG).show();

            }

            finish();

        } else {

            // The confirm button stays disabled until the read ends, so the form cannot be sent
            // before the names are filled.
            doLoading();

            userNode = FirebaseHelper.getHelper().getUserNode();
            userNode.addListenerForSingleValueEvent(userValueListener);

            // The email comes from the auth account, not from the node, and the confirm handler
            // never reads this field, so it is shown for display only.
            emailText.setText(fUser.getEmail());

        }

    }

    private void doLoading() {

        confirmBtn.setEnabled(false);
        // The label is cleared so the loader image stands in its place; stopLoading puts the ok
        // text back.
        confirmBtn.setText("");
        loader.setVisibility(View.VISIBLE);
        // This cast requires the loader's drawable to be an AnimationDrawable; stopLoading relies
        // on the same cast.
        AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
        ad.start();

    }

    private void stopLoading() {

        AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
        ad.stop();
        confirmBtn.setEnabled(true);
        confirmBtn.setText(R.string.ok_btn);
        loader.setVisibility(View.GONE);

    }

    @OnClick(R.id.accConfirmBtn)
    public void confirmBtnClickHandler() {

        errorText.setVisibility(View.GONE);
        boolean error = false;
        String firstName = firstNameText.getText().toString();
        String lastName = lastNameText.getText().toString();
        String pass = passText.getText().toString();

        // Every check runs before the decision, so all bad fields get their errors at once; for
        // example, two empty names mark both fields.
        if (isEmpty(firstName)) {

            error = true;
            firstNameText.setError(getString(R.string.must_be_fill));

        }

        if (isEmpty(lastName)) {

            error = true;
            lastNameText.setError(getString(R.string.must_be_fill));

        }

        // An empty password means keep the current one, so the confirmation is checked only when a
        // password is typed; for example, pass "" with confirm "x" passes.
        if (!isEmpty(pass)) {

            String confirm = pass2Text.getText().toString();

            if (!pass.equals(confirm)) {

                error = true;
                pass2Text.setError(getString(R.string.pass_no_match));

            }

        }

        if (!error) {

            // Only the two names are set on the User sent to updateUser.
            User user = new User();
            user.setFirstname(firstName);
            user.setLastname(lastName);
            FirebaseHelper.getHelper().updateUser(user);

            if (!isEmpty(pass)) {

                FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();

                if (fUser != null) {

                    fUser.updatePassword(pass);

                }

            }

        }

    }

    private boolean isEmpty(String value) {

        // Whitespace counts as filled; for example, " " passes the name check.
        return value == null || value.equals("");

    }

}
