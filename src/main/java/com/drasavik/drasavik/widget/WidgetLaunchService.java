/*
 * Handles one widget click per start: the ACTION extra either opens an episode screen on top of a
 * rebuilt back stack or marks an episode watched through SerieHelper. The action strings and the
 * serieId and episodeId extras come from the fill-in intents WidgetListFactory puts on each row,
 * and a missing id reads as -1, so that click is ignored. The service is start-only, so binding
 * returns null.
 */
package com.drasavik.drasavik.widget;

import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.IBinder;

import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.utils.SerieHelper;

public class WidgetLaunchService extends Service {

    /**
     * Compared with equals against the ACTION extra; an unknown or missing action matches neither
     * branch, and the service just stops.
     */
    public static String LAUNCH_ACTIVITY = "ACTIVITY";
    public static String WATCH_EPISODE = "WATCH";


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("ACTION");

        if(LAUNCH_ACTIVITY.equals(action)) {
            long serieId = intent.getLongExtra("serieId", -1);
            long episodeId = intent.getLongExtra("episodeId", -1);
            if (serieId != -1 && episodeId != -1) {
                Intent episodeActivity = new Intent(this, EpisodeActivity.class);
                episodeActivity.putExtra("episodeId", episodeId);
                episodeActivity.putExtra("fromNotification", true);

                Intent serieActivity = new Intent(this, SerieActivity.class);
                serieActivity.putExtra("serieId", serieId);

                Intent homeActivity = new Intent(this, HomeActivity.class);

                // Activities stack as home, series, episode, so only the episode screen shows and
                // Back walks to the series and then the home screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(homeActivity);
                stackBuilder.addNextIntent(serieActivity);
                stackBuilder.addNextIntent(episodeActivity);
                startActivities(stackBuilder.getIntents());
            }
        } else if(WATCH_EPISODE.equals(action)) {
            long episodeId = intent.getLongExtra("episodeId", -1);
            if (episodeId != -1) {
                SerieHelper.watchEpisode(this, episodeId);
            }
        }

        // Each click is handled at once, so the service stops after it. The system will not
        // restart the service after a kill, and each click brings its own intent.
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }
}
