/*
 * Android bound service that gives the system the binder of a new DrasavikAuthenticator, created
 * on each onBind call with this service as its context.
 */
package com.drasavik.drasavik.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DrasavikAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        DrasavikAuthenticator authenticator = new DrasavikAuthenticator(this);
        return authenticator.getIBinder();
    }

}
