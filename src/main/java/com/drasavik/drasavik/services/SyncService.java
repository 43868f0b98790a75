package com.drasavik.drasavik.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the SyncAdapter for the sync framework. The adapter is created once per process and its
 * binder is returned to every bind.
 */
public class SyncService extends Service {

    private static final Object syncAdapterLock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
