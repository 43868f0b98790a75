/*
 * Answers the account manager for the legacy type mostly with refusals. Each operation throws
 * UnsupportedOperationException except confirmCredentials, which returns null, so no account of
 * this type can be added, edited or issued tokens here. Nothing is stored or read, and the
 * constructor only hands the context to the superclass.
 */
package com.drasavik.drasavik.account.old;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator for the legacy account type "com.drasavik.drasavik.account.DrasavikAccount". It
 * only keeps that type registered to this app so that the migration can remove the old account
 * (removal is allowed by the inherited getAccountRemovalAllowed); every other operation is
 * unsupported.
 */
public class OldDrasavikAuthenticator extends AbstractAccountAuthenticator {

    /**
     * No Context field is kept, because no operation here builds an intent or reads resources.
     */
    public OldDrasavikAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        // Throwing here means the legacy type can never gain a new account through this
        // authenticator.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) throws NetworkErrorException {
        // A null Bundle means, under the framework's contract, that any answer would come through
        // response. This method never uses that object.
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
