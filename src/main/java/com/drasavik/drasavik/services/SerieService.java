/*
 * Loads series data from the database on the IntentService worker thread and publishes it on the
 * default EventBus instead of returning it. The static starters send an intent carrying an action,
 * and onHandleIntent dispatches that action to one handler. The watch-list handler posts the
 * stored watch list as a WatchSerieEvent. The coming handler splits upcoming episodes into
 * consecutive CalendarItem sections (announced, today, this week, next week, soon) and posts them
 * as a CalendarEvent. Each handler gets its own DatabaseHelper and closes it after posting.
 */
package com.drasavik.drasavik.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.events.CalendarEvent;
import com.drasavik.drasavik.events.WatchSerieEvent;
import com.drasavik.drasavik.model.CalendarItem;
import com.drasavik.drasavik.model.WatchSerie;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SerieService extends IntentService {
    /**
     * These action strings route each started intent to its handler in onHandleIntent; an intent
     * with any other action is ignored.
     */
    private static final String ACTION_WATCH_LIST = "com.drasavik.drasavik.services.action.WATCH_LIST";
    private static final String ACTION_COMMING = "com.drasavik.drasavik.services.action.COMMING";

    private static final String EXTRA_SERIE_NAME = "com.drasavik.drasavik.services.extra.SERIE_NAME";

    private static final String TAG = SerieService.class.getName();

    /**
     * Starts this service to load the current watch list.
     *
     * @see IntentService
     */
    public static void getWatchList(Context context) {
        Intent intent = new Intent(context, SerieService.class);
        intent.setAction(ACTION_WATCH_LIST);
        context.startService(intent);
    }

    /**
     * Starts this service to build the upcoming-episode calendar; the result arrives later as a
     * CalendarEvent.
     */
    public static void getComming(Context context) {
        Intent intent = new Intent(context, SerieService.class);
        intent.setAction(ACTION_COMMING);
        context.startService(intent);
    }

    public SerieService() {
        super("SerieService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent, and that case does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_WATCH_LIST.equals(action)) {
                handleWatchList();
            } else if (ACTION_COMMING.equals(action)) {
                handleComming();
            }
        }
    }

    /**
     * Get current watchList.
     */
    private void handleWatchList() {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(this);

        List<WatchSerie> watchList = dbHelper.getWatchList();

        // Subscribers receive the event on whatever thread their EventBus subscription mode
        // selects, since it is posted from the worker thread.
        EventBus.getDefault().post(new WatchSerieEvent(watchList));

        dbHelper.close();
    }

    /**
     * Get all coming episode.
     */
    private void handleComming() {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(this);
        // Sections follow the order of this list: a new section opens whenever an episode's type
        // differs from the previous one's, so a type that reappears after another type gets a
        // second section.
        List<Episode> episodes = dbHelper.comming();
        Calendar now = new GregorianCalendar();
        Calendar episodeDate;
        // Days left in this week after today; weeks are counted in days, so they hold across a
        // year change.
        int weekLeft = 6 - Tools.getDayOfWeekIndex(now);

        List<CalendarItem> res = new ArrayList<>();
        CalendarItem currentItem = null;
        for (Episode episode : episodes) {
            dbHelper.getSerieDAO().get(episode.getSerieId());
            // Every episode without an air date goes to the announced section.
            if (episode.getFirstAired() == null) {
                if (currentItem == null || CalendarItem.Type.ANNOUNCED != currentItem.getType()) {
                    currentItem = createCurrentItem(getString(R.string.cal_announced), res, CalendarItem.Type.ANNOUNCED);
                }

            } else {
                episodeDate = new GregorianCalendar();
                episodeDate.setTime(episode.getFirstAired());
                // Worked example for the branches below: with weekLeft 4, a daysAhead of 3 falls
                // in WEEK, 9 in NEXT_WEEK because 9 <= 4 + 7, and 12 in SOON.
                int daysAhead = Tools.getDayDiff(now, episodeDate);
                // Today is matched on year and day of year rather than on daysAhead, so the time
                // of day plays no part.
                if (episodeDate.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && episodeDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    // Episode of the day
                    if (currentItem == null || CalendarItem.Type.TODAY != currentItem.getType()) {
                        currentItem = createCurrentItem(getString(R.string.cal_today), res, CalendarItem.Type.TODAY);
                    }

                } else if (daysAhead <= weekLeft) {
                    // Episode of the week of the day
                    if (currentItem == null || CalendarItem.Type.WEEK != currentItem.getType()) {
                        currentItem = createCurrentItem(getString(R.string.cal_week), res, CalendarItem.Type.WEEK);
                    }

                } else if (daysAhead <= weekLeft + 7) {
                    // Episode of the next week
                    if (currentItem == null || CalendarItem.Type.NEXT_WEEK != currentItem.getType()) {
                        currentItem = createCurrentItem(getString(R.string.cal_next_week), res, CalendarItem.Type.NEXT_WEEK);
                    }
                }else {
                    // Anything beyond the end of next week is grouped as SOON.
                    if (currentItem == null || CalendarItem.Type.SOON != currentItem.getType()) {
                        currentItem = createCurrentItem(getString(R.string.cal_soon), res, CalendarItem.Type.SOON);
                    }
                }
            }

            // currentItem is never null here, because each branch above creates a section when it
            // is null.
            currentItem.getEpisodes().add(episode);
        }

        EventBus.getDefault().post(new CalendarEvent(res));

        dbHelper.close();
    }

    /**
     * Creates an empty section of the given type and appends it to res before returning it, so
     * sections appear in the order they were opened.
     */
    private CalendarItem createCurrentItem(String name, List<CalendarItem> res, CalendarItem.Type type) {
        CalendarItem currentItem = new CalendarItem();
        currentItem.setType(type);
        currentItem.setEpisodes(new ArrayList<Episode>());

        res.add(currentItem);

        return currentItem;
    }
}
