/*
 * Builds and posts one notification for the episode whose id arrives in the intent, then flags
 * that episode as notified in the database. onHandleIntent loads the episode, its serie and
 * season, fetches the season poster synchronously, and picks a text for same-day or upcoming
 * airing. A tap opens the episode above the serie and home screens, and a mark-as-watched action
 * goes to WatchReceiver. The episode id, cut to int, serves as both the notification id and the
 * PendingIntent request code. After the try block the database helper is closed, and for
 * alarm-started intents the wake lock is released, even when an exception was logged.
 */
package com.drasavik.drasavik.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Season;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service that create visual notification
 */
public class NotifierService extends IntentService {

    private static String TAG = NotifierService.class.getName();
    private WakeLocker wakeLocker;
    private DateFormat hourFormat;
    private DateFormat dateFormat;

    public NotifierService() {
        super("NotifierService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public NotifierService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Create a formatter for airsTime
        hourFormat = new SimpleDateFormat(getString(R.string.hour_format));
        dateFormat = new SimpleDateFormat(getString(R.string.date_format));

        DatabaseHelper helper = DatabaseHelper.getHelper(this);
        // 0 is the default when the extra is absent and means there is nothing to notify.
        Long episodeId = intent.getLongExtra("episodeId", 0);
        // True only for intents sent by NotifierAlarmReceiver, the one sender here that holds a
        // wake lock to release.
        boolean releaseAlarm = intent.getBooleanExtra("releaseAlarm", false);
        if (episodeId != 0) {
            // Any exception while loading or building is only logged, and the episode then stays
            // unflagged because the update at the end is never reached.
            try {
                Notification.Builder mBuilder = new Notification.Builder(this);
                Episode episode = helper.getEpisodeDAO().get(episodeId);
                Serie serie = helper.getSerieDAO().get(episode.getSerieId());
                Season season = helper.getSeasonDAO().get(episode.getSeasonId());
                TmdbConfig config = helper.getConfig();
                String posterUrl = Tools.getPosterPath(config, season.getPoster());
                // The loader is initialised before getInstance is used; loadImageSync blocks this
                // worker thread until the poster is fetched or fails.
                Tools.initImageLoader(this);
                Bitmap bmp = ImageLoader.getInstance().loadImageSync(posterUrl);
                // A failed download yields null, and the notification then simply has no large
                // icon.
                if (bmp != null) {
                    mBuilder.setLargeIcon(bmp);
                }

                mBuilder.setSmallIcon(R.drawable.ic_notification);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setColor(0x306479);
                }
                String fullName = Tools.getEpisodeFullName(this, episode);
                mBuilder.setContentTitle("DrasaVik - " + serie.getName());
                mBuilder.setContentText(fullName);

                String fullText;
                Date today = new Date();
                // Same-day episodes get a text with only the air time; otherwise the first-aired
                // date is added, so an episode airing tomorrow uses episode_notification_before
                // with its formatted date.
                if (Tools.sameDay(episode.getFirstAired(), today)) {
                    String airsTime = "--";
                    // A serie with no known air time shows "--" instead, in both branches.
                    if (serie.getAirsTime() != null) {
                        airsTime = hourFormat.format(serie.getAirsTime());
                    }
                    fullText = getString(R.string.episode_notification, serie.getName(), fullName, episode.getName(), airsTime, serie.getNetwork());
                } else {
                    String airsTime = serie.getAirsTime() != null ? hourFormat.format(serie.getAirsTime()) : "--";
                    fullText = getString(R.string.episode_notification_before, serie.getName(), fullName, episode.getName(), dateFormat.format(episode.getFirstAired()), airsTime, serie.getNetwork());
                }

                mBuilder.setStyle(new Notification.BigTextStyle().bigText(fullText));

                Intent episodeIntent = new Intent(this, EpisodeActivity.class);
                episodeIntent.putExtra("episodeId", episode.getId());
                episodeIntent.putExtra("fromNotification", true);
                Intent serieIntent = new Intent(this, SerieActivity.class);
                serieIntent.putExtra("serieId", serie.getId());
                Intent homeIntent = new Intent(this, HomeActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Back stack: home, then serie, then the episode itself
                stackBuilder.addNextIntent(homeIntent);
                stackBuilder.addNextIntent(serieIntent);
                stackBuilder.addNextIntent(episodeIntent);

                // The episode id as request code keeps one PendingIntent, with its own extras, per
                // notification.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                episode.getId().intValue(),
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);

                Intent watchIntent = new Intent(this, WatchReceiver.class);
                watchIntent.putExtra("episodeId", episode.getId());
                // This uses the same episode-id request code as the content intent but targets a
                // broadcast, so the two PendingIntents stay distinct; FLAG_UPDATE_CURRENT
                // refreshes the extras if a matching one already exists.
                PendingIntent markAsWatch = PendingIntent.getBroadcast(this, episode.getId().intValue(), watchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // API 23 and above use the Icon-based action builder; older versions fall back to
                // the resource-id overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBuilder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.white_check), getString(R.string.mark_as_watched), markAsWatch).build());
                } else {
                    mBuilder.addAction(R.drawable.white_check, getString(R.string.mark_as_watched), markAsWatch);
                }

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(sound);

                // The watch action is added again through WearableExtender so it appears on
                // wearables with its own icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Notification.WearableExtender wearableExtender =
                            new Notification.WearableExtender();
                    Notification.Action action = getAction(R.drawable.wear_check, markAsWatch);
                    wearableExtender.addAction(action);
                    mBuilder.extend(wearableExtender);
                }
                // Gets an instance of the NotificationManager service
                int mNotificationId = episode.getId().intValue();
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

                // Mark as notified
                episode.setNotified(true);
                // The flag is written only after notify has run, so an episode whose notification
                // failed to build stays un-notified.
                helper.getEpisodeDAO().update(episode);
            } catch (Exception e) {
                Log.e(TAG, "can't query episode", e);
            }
        }
        // Reached both when episodeId is 0 and after a logged exception, so the helper is closed
        // on those paths too.
        helper.close();
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        if (releaseAlarm) {
            NotifierAlarmReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Builds the mark-as-watched action for the wearable extender; the suppressions cover the
     * deprecated constructor used below API 23 and the API 23 calls on the other branch.
     */
    @SuppressWarnings({"deprecation", "NewApi"})
    private Notification.Action getAction(int icon, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Notification.Action.Builder(Icon.createWithResource(this, icon), getString(R.string.mark_as_watched), intent).build();
        } else {
            return new Notification.Action(icon, getString(R.string.mark_as_watched), intent);
        }
    }
}
