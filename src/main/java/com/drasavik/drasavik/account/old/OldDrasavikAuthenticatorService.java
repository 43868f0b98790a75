/*
 * Android bound service whose onBind builds a new OldDrasavikAuthenticator with this service as
 * context and returns that authenticator's binder to the caller.
 */
package com.drasavik.drasavik.account.old;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OldDrasavikAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        OldDrasavikAuthenticator authenticator = new OldDrasavikAuthenticator(this);
        return authenticator.getIBinder();
    }

}
