/*
 * Starts ResetAlarmService while holding a wake lock whenever this receiver fires; that service
 * releases the lock through completeWakefulIntent once its rescheduling pass ends.
 */
package com.drasavik.drasavik.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ResetAlarmService.class);
        startWakefulService(context, service);
    }
}
