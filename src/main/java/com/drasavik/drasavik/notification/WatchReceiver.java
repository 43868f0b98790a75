/*
 * Handles the mark-as-watched action from an episode notification: it marks the episode watched
 * through SerieHelper, removes the notification and records two tracking events.
 */
package com.drasavik.drasavik.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drasavik.drasavik.utils.Anal;
import com.drasavik.drasavik.utils.SerieHelper;

public class WatchReceiver extends BroadcastReceiver{

    private static final String TAG = WatchReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Long episodeId = intent.getLongExtra("episodeId", 0);
        SerieHelper.watchEpisode(context, episodeId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids are the episode id cut to int, the same derivation NotifierService uses
        // when posting, so this cancels the matching notification.
        notificationManager.cancel(episodeId.intValue());
        Anal.trackNotification(context, "markView");
        Anal.trackMarkView(context, "notification");
    }
}
