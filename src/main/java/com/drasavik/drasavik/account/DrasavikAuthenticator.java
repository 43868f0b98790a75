/*
 * Answers Android's AccountManager for the app's own account type. addAccount replies with a
 * Bundle holding an intent for AccountAuthenticatorActivity, and the framework launches that
 * screen with the response object attached so the result can be reported back. confirmCredentials
 * returns null. Every other operation throws UnsupportedOperationException, so requests for
 * tokens, features, credential updates or property edits fail with an error rather than an empty
 * answer.
 */
package com.drasavik.drasavik.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator for Constants.ACCOUNT_TYPE. The account only anchors the sync adapter and holds no
 * credentials or tokens (it is added with addAccountExplicitly and no password), so the only
 * operation answered is addAccount, which opens the sign-in screen.
 */
public class DrasavikAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used only by addAccount, which needs a Context to build an explicit intent for the activity
     * class.
     */
    private final Context context;

    public DrasavikAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Answers with the intent of AccountAuthenticatorActivity, flagged as adding a new account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        Intent intent = new Intent(context, AccountAuthenticatorActivity.class);
        // Marks the launch as an account creation. authTokenType, requiredFeatures and options are
        // not forwarded to the activity.
        intent.putExtra(AccountAuthenticatorActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        // The framework's response handle travels in the intent under the standard key, so the
        // outcome can be sent back to the AccountManager caller waiting on this request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        // Returning KEY_INTENT instead of an account name and type tells AccountManager that user
        // interaction is needed, so it starts the activity or hands the intent to the caller.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) throws NetworkErrorException {
        // Returns null rather than throwing like the other unsupported operations. Under the
        // framework's contract, a null Bundle means the answer would arrive through response
        // instead.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
