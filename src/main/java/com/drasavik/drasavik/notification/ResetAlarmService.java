package com.drasavik.drasavik.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.utils.NotificationUtils;

import java.util.List;

/**
 * Service use for handle the resetting of alarms
 */
public class ResetAlarmService extends IntentService {

    private static String TAG = ResetAlarmService.class.getName();

    public ResetAlarmService() {
        super("ResetAlarmService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public ResetAlarmService(String name) {
        super(name);
    }

    /**
     * Rearms an alarm for every episode not yet notified, using its serie's notification offset. A
     * failure on one episode is logged and the loop goes on.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHelper helper = DatabaseHelper.getHelper(this);
        // An empty list only shows the toast and releases the wake lock.
        List<Episode> episodes = helper.getUnNotifiedEpisode();
        for (Episode episode : episodes) {
            try {
                Serie serie = helper.getSerieDAO().get(episode.getSerieId());
                NotificationUtils.notify(this, episode, serie.getNotificationOffset());
            } catch (Exception e) {
                Log.e(TAG, "Error setting up alarm", e);
            }
        }
        helper.close();

        // Shown from the main looper: this worker's looper quits as soon as the service stops.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ResetAlarmService.this, "RESET ALARM COMPLETE", Toast.LENGTH_LONG).show();
            }
        });

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        BootCompleteReceiver.completeWakefulIntent(intent);
    }
}
