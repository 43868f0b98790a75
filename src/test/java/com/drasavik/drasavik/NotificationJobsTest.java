package com.drasavik.drasavik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.NotificationTimeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.utils.SerieHelper;
import com.drasavik.drasavik.views.NegativeNumberPicker;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 29-33: notification time, alarms, the notification and its tap, mark as watched from it,
 * alarms after a reboot. Series of the replacement server used: Lantern Street (5008, airs
 * "10:00 PM", episodes 3 and 4 of season 2 in 4 and 11 days), Paper Moons (5009, no air time,
 * episodes 3 and 4 in 4 and 11 days), The Quiet Field (5007, one undated episode), Harbor Lights
 * (5004, three episodes from 30 days on). Real graphics: only then does the day picker keep the
 * texts it is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationJobsTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
        host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void notificationTimeIsSavedReschedulesAndReopens() throws Exception {
        follow(5008, 5009);
        NotificationTimeActivity screen = openNotificationTime(5008L);
        NegativeNumberPicker days = screen.findViewById(R.id.dayPicker);
        Button time = screen.findViewById(R.id.notifHourBtn);
        assertEquals(0, days.getNegValue());
        assertEquals("10:00 PM", time.getText().toString());

        // The wheel comes to rest on its first row, -7, as a scroll leaves it.
        Method scroll = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        scroll.setAccessible(true);
        scroll.invoke(days, 0, true);
        time.performClick();
        host.settle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(8, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.saveNotificationBtn).performClick();
        host.settle();

        Serie serie = db().getSerieDAO().get(5008L);
        assertEquals(-7 * DAY, serie.getNotificationOffset().longValue());
        assertEquals(8 * 60 + 30, serie.getNotificationTime().intValue());
        // Episode 4 now rings a week early at 8:30; episode 3's new time has passed: notified now.
        assertEquals(at(50080204L, 8, 30) - 7 * DAY, (long) alarms().get(50080204L));
        assertNotNull(notifications().getNotification(50080203));
        assertTrue(episode(50080203L).isNotified());
        assertEquals(at(50090103L, 19, 0), (long) alarms().get(50090103L));

        screen = openNotificationTime(5008L);
        days = screen.findViewById(R.id.dayPicker);
        assertEquals(-7, days.getNegValue());
        assertEquals("-7", ((EditText) days.getChildAt(0)).getText().toString());
        assertEquals("8:30 AM", ((Button) screen.findViewById(R.id.notifHourBtn)).getText().toString());
    }

    @Test
    public void followingSchedulesAnAlarmPerComingEpisode() {
        follow(5008, 5009, 5007);
        Map<Long, Long> expected = new HashMap<>();
        expected.put(50080203L, at(50080203L, 22, 0));
        expected.put(50080204L, at(50080204L, 22, 0));
        expected.put(50090103L, at(50090103L, 19, 0));
        expected.put(50090104L, at(50090104L, 19, 0));
        assertEquals(expected, alarms());
        // Aired episodes are marked notified without a notification; an undated one waits.
        assertTrue(episode(50080202L).isNotified());
        assertFalse(episode(50070201L).isNotified());
        assertEquals(0, notifications().size());
    }

    @Test
    public void alarmPostsTheNotificationAndItsTapOpensThatEpisode() throws Exception {
        follow(5008, 5009);
        assertEquals(4, host.fireAlarms());
        assertEquals(4, notifications().size());
        Notification notification = notifications().getNotification(50080203);
        assertEquals("DrasaVik - Lantern Street", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Fired here days ahead of the air day, so the text names that day.
        String day = new SimpleDateFormat("dd/MM/yyyy").format(episode(50080203L).getFirstAired());
        assertEquals("Lantern Street S02E03 Sanctuary airs on " + day + " at 22:00 on Netflix",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        assertEquals("Mark as watched", notification.actions[0].title.toString());
        assertTrue(episode(50080203L).isNotified());

        // Not the newest of the four: its tap still opens its own episode.
        notification.contentIntent.send();
        host.settle();
        List<String> visited = host.visited.subList(host.visited.size() - 3, host.visited.size());
        assertEquals(Arrays.asList("HomeActivity", "SerieActivity", "EpisodeActivity"), visited);
        EpisodeActivity screen = host.top(EpisodeActivity.class);
        assertEquals("Sanctuary", ((TextView) screen.findViewById(R.id.episode_info_title)).getText().toString());
        assertNull(notifications().getNotification(50080203));
    }

    @Test
    public void markAsWatchedFromTheNotification() throws Exception {
        follow(5008);
        host.fireAlarms();
        notifications().getNotification(50080203).actions[0].actionIntent.send();
        host.settle();
        assertTrue(episode(50080203L).isWatched());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(true, host.read("users/" + uid + "/episodes/50080203/watched"));
        assertNull(notifications().getNotification(50080203));
        assertNotNull(notifications().getNotification(50080204));
    }

    @Test
    public void bootSetsTheAlarmsAgain() {
        follow(5008, 5009, 5004);
        host.launch(new Intent(host.app, SerieActivity.class).putExtra("serieId", 5004L));
        menu(R.id.serie_action_archive);
        SerieHelper.watchEpisode(host.app, 50090104L);
        AlarmManager manager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            manager.cancel(alarm.operation);    // a reboot clears every alarm
        }
        assertEquals(0, alarms().size());
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Not the archived series' episodes, nor the watched one.
        assertEquals(new HashSet<>(Arrays.asList(50080203L, 50080204L, 50090103L)), alarms().keySet());
        assertEquals(at(50080204L, 22, 0), (long) alarms().get(50080204L));
    }

    /** Follows each series as the search result's follow does; its episodes come from the server. */
    private void follow(long... ids) {
        for (long id : ids) {
            SearchResponse.SearchResult result = new SearchResponse.SearchResult();
            result.setId(id);
            result.setName("?");
            SerieHelper.followSerie(host.app, result);
            host.settle();
        }
    }

    private NotificationTimeActivity openNotificationTime(long serieId) {
        if (!(host.top() instanceof SerieActivity)) {
            host.launch(new Intent(host.app, SerieActivity.class).putExtra("serieId", serieId));
        }
        menu(R.id.serie_action_notif);
        return host.top(NotificationTimeActivity.class);
    }

    /** Picks an item of the series screen's menu button. */
    private void menu(int itemId) {
        host.top(SerieActivity.class).findViewById(R.id.serieMenuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        host.settle();
    }

    /** The alarms set, by episode id, with their times. */
    private Map<Long, Long> alarms() {
        Map<Long, Long> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getLongExtra("episodeId", 0), alarm.getTriggerAtMs());
        }
        return alarms;
    }

    /** The episode's air day at the given time. */
    private long at(long episodeId, int hour, int minute) {
        Calendar day = new GregorianCalendar();
        day.setTime(episode(episodeId).getFirstAired());
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        return day.getTimeInMillis();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private DatabaseHelper db() {
        return DatabaseHelper.getHelper(host.app);
    }

    private Episode episode(long id) {
        return db().getEpisodeDAO().get(id);
    }

}
