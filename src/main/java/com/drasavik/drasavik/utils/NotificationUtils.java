/*
 * Schedules, fires or cancels the reminder for an unwatched episode. notify works out a wall-clock
 * time from the episode's air date and the series' notification settings. It then sets an exact
 * wake-up alarm aimed at NotifierAlarmReceiver, starts NotifierService at once, or marks the
 * episode notified. Each alarm's PendingIntent uses the episode id as its request code, which is
 * how removeNotification finds and cancels it. addOrRemoveNotification walks a series' un-notified
 * episodes and picks one of the two for each.
 */
package com.drasavik.drasavik.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.notification.NotifierAlarmReceiver;
import com.drasavik.drasavik.notification.NotifierService;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class NotificationUtils {

    /**
     * Default path: a reminder time that has already passed still notifies right away.
     */
    public static void notify(Context ctxt, Episode episode, int offset) {
        notify(ctxt, episode, offset, true);
    }
    /**
     * Returns without effect for watched, already notified or undated episodes. When notify is
     * false, a past time fires only if Tools.sameDay holds for it and now; older ones are just
     * flagged as notified and saved, so they are not considered again.
     */
    public static void notify(Context ctxt, Episode episode, int offset, boolean notify) {
        if(!episode.isWatched() && !episode.isNotified()) {
            if(episode.getFirstAired()!=null) {

                Calendar dateToNotify = new GregorianCalendar();
                dateToNotify.setTime(episode.getFirstAired());

                DatabaseHelper dbHelper = DatabaseHelper.getHelper(ctxt);
                Pair<Calendar, Integer> notificationTimes = dbHelper.getSerieDAO().getNotificationTimes(episode.getSerieId());
                // Three cases for the time of day. With nothing set it falls back to 19:00. With
                // only a Calendar set it copies that Calendar's hour and minute. A minute count
                // wins whenever it is non-zero, e.g. 1290 becomes 21:30.
                if(notificationTimes.first==null && notificationTimes.second==0) {
                    dateToNotify.set(Calendar.HOUR_OF_DAY, 19);
                    dateToNotify.set(Calendar.MINUTE, 0);
                } else if(notificationTimes.second==0) {
                    dateToNotify.set(Calendar.HOUR_OF_DAY, notificationTimes.first.get(Calendar.HOUR_OF_DAY));
                    dateToNotify.set(Calendar.MINUTE, notificationTimes.first.get(Calendar.MINUTE));
                } else {
                    int hours = notificationTimes.second/60;
                    int minutes = notificationTimes.second%60;
                    dateToNotify.set(Calendar.HOUR_OF_DAY, hours);
                    dateToNotify.set(Calendar.MINUTE, minutes);
                }
                dateToNotify.set(Calendar.SECOND, 0);
                dateToNotify.set(Calendar.MILLISECOND, 0);

                // The offset is in milliseconds and may be negative, e.g. -3600000 moves a 21:30
                // reminder to 20:30.
                dateToNotify.add(Calendar.MILLISECOND, offset);

                Date now = new Date();
                if(dateToNotify.getTime().compareTo(now)>0) {
                    Intent alarmIntent = new Intent(ctxt, NotifierAlarmReceiver.class);
                    alarmIntent.putExtra("episodeId", episode.getId());
                    // FLAG_UPDATE_CURRENT with the id as request code makes a second call for the
                    // same episode replace its alarm instead of adding another.
                    PendingIntent pending = PendingIntent.getBroadcast(ctxt.getApplicationContext(), episode.getId().intValue(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager manager = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
                    manager.set(AlarmManager.RTC_WAKEUP, dateToNotify.getTimeInMillis(), pending);
                } else if(notify || Tools.sameDay(dateToNotify.getTime(), now)) {
                    Intent i = new Intent(ctxt, NotifierService.class);
                    i.putExtra("episodeId", episode.getId());
                    ctxt.startService(i);
                } else {
                    episode.setNotified(true);
                    dbHelper.getEpisodeDAO().update(episode);
                }
                dbHelper.close();
            }
        }
    }

    public static void removeNotification(Context ctxt, Long episodeId) {
        Intent alarmIntent = new Intent(ctxt, NotifierAlarmReceiver.class);
        alarmIntent.putExtra("episodeId", episodeId);
        // Intent matching ignores extras, so the receiver class and the id-based request code
        // alone rebuild the PendingIntent that was scheduled.
        PendingIntent pending = PendingIntent.getBroadcast(ctxt, episodeId.intValue(), alarmIntent, 0);
        AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
    }

    public static void addOrRemoveNotification(Context ctxt, Serie serie) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(ctxt);
        List<Episode> episodes = dbHelper.getUnNotifiedEpisode(serie.getId());
        for(Episode e : episodes) {
            if(serie.isArchive()) {
                NotificationUtils.removeNotification(ctxt, e.getId());
            } else {
                // notify=false keeps a rescan from firing every past episode at once.
                NotificationUtils.notify(ctxt, e, serie.getNotificationOffset(), false);
            }
        }
    }
}
