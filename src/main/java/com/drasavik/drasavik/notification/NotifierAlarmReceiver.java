/*
 * Turns an alarm broadcast into a NotifierService run, forwarding the episode id and holding a
 * wake lock until the service finishes.
 */
package com.drasavik.drasavik.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receiver used to recall the service that handle notification
 */
public class NotifierAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, NotifierService.class);
        // A missing extra becomes 0, which NotifierService treats as no episode and skips.
        service.putExtra("episodeId", intent.getLongExtra("episodeId", 0));
        // Tells NotifierService to release the wake lock this receiver acquired.
        service.putExtra("releaseAlarm", true);
        startWakefulService(context, service);
    }
}
