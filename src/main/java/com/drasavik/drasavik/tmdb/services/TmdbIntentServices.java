/*
 * Queues TMDb requests as intents and runs them on an IntentService worker thread, one at a time,
 * by handing each to a TmdbCallService built on first use. Each static starter packs its arguments
 * into extras under one action string. onHandleIntent matches that action, reads the extras back
 * with defaults, and calls the matching private handle method, which delegates to the call
 * service. Several list-style starters call TmdbCallService.cancel() on the caller's thread before
 * queuing. Only the serie and video handlers catch exceptions.
 */
package com.drasavik.drasavik.tmdb.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drasavik.drasavik.events.SerieEvent;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Serie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TmdbIntentServices extends TmdbService {

    private static final String TAG = TmdbIntentServices.class.getSimpleName();

    private static final String ACTION_MIGRATE = "com.drasavik.drasavik.tmdb.action.MIGRATE";
    private static final String ACTION_SEARCH = "com.drasavik.drasavik.tmdb.action.SEARCH";
    private static final String ACTION_GENRE = "com.drasavik.drasavik.tmdb.action.GENRE";
    private static final String ACTION_SERIE = "com.drasavik.drasavik.tmdb.action.SERIE";
    private static final String ACTION_TRENDING = "com.drasavik.drasavik.tmdb.action.TRENDING";
    private static final String ACTION_WAITING = "com.drasavik.drasavik.tmdb.action.WAITING";
    private static final String ACTION_POPULAR = "com.drasavik.drasavik.tmdb.action.POPULAR";
    private static final String ACTION_ACTOR = "com.drasavik.drasavik.tmdb.action.ACTOR";
    private static final String ACTION_VIDEO = "com.drasavik.drasavik.tmdb.action.VIDEO";
    private static final String ACTION_SIMILAR = "com.drasavik.drasavik.tmdb.action.SIMILAR";
    private static final String ACTION_DISCOVER = "com.drasavik.drasavik.tmdb.action.DISCOVER";
    private static final String ACTION_CONFIG = "com.drasavik.drasavik.tmdb.action.CONFIG";

    private static final String EXTRA_FORCE = "com.drasavik.drasavik.tmdb.extra.FORCE";
    private static final String EXTRA_SEARCH_QUERY = "com.drasavik.drasavik.tmdb.extra.SEARCH_QUERY";
    private static final String EXTRA_SEARCH_PAGE = "com.drasavik.drasavik.tmdb.extra.SEARCH_PAGE";
    private static final String EXTRA_SERIE = "com.drasavik.drasavik.tmdb.extra.SERIE";
    private static final String EXTRA_CACHE_ONLY = "com.drasavik.drasavik.tmdb.extra.CACHE_ONLY";
    private static final String EXTRA_ACTOR = "com.drasavik.drasavik.tmdb.extra.ACTOR";
    private static final String EXTRA_FROM_SEARCH = "com.drasavik.drasavik.tmdb.extra.FROM_SEARCH";
    private static final String EXTRA_DATE_BEFORE = "com.drasavik.drasavik.tmdb.extra.DATE_BEFORE";
    private static final String EXTRA_DATE_AFTER = "com.drasavik.drasavik.tmdb.extra.DATE_AFTER";
    private static final String EXTRA_GENRES = "com.drasavik.drasavik.tmdb.extra.GENRES";
    private static final String EXTRA_NETWORKS = "com.drasavik.drasavik.tmdb.extra.NETWORKS";

    /**
     * Stays null until getCallService first needs it, then is reused for every later intent this
     * service instance handles.
     */
    private TmdbCallService callService = null;


    /**
     * IntentService uses the name passed up here for its worker thread.
     */
    public TmdbIntentServices() {
        super("TmdbIntentServices");
    }


    /**
     * onHandleIntent reads force back with a false default, but this starter always writes it.
     */
    public static void startActionConfig(Context context, boolean force) {
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_CONFIG);
        intent.putExtra(EXTRA_FORCE, force);
        context.startService(intent);
    }

    public static void startGetGenres(Context context, boolean force) {
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_GENRE);
        intent.putExtra(EXTRA_FORCE, force);
        context.startService(intent);
    }

    /**
     * This overload writes no page, so onHandleIntent falls back to page 1. It also calls
     * TmdbCallService.cancel() before queuing, which the paged overload below does not.
     */
    public static void startActionSearch(Context context, String query) {
        TmdbCallService.cancel();
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_SEARCH);
        intent.putExtra(EXTRA_SEARCH_QUERY, query);
        context.startService(intent);
    }

    public static void startActionSearch(Context context, String query, int page) {
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_SEARCH);
        intent.putExtra(EXTRA_SEARCH_QUERY, query);
        intent.putExtra(EXTRA_SEARCH_PAGE, page);
        context.startService(intent);
    }

    /**
     * onHandleIntent reads the id back with a default of 0, and handleSerie skips any id that is
     * not above 0.
     */
    public static void startGetSerie(Context context, Long serieId) {
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_SERIE);
        intent.putExtra(EXTRA_SERIE, serieId);
        context.startService(intent);
    }

    public static void migrateSerie(Context context) {
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_MIGRATE);
        context.startService(intent);
    }

    /**
     * cacheOnly defaults to true here. onHandleIntent's default for a missing extra is false, but
     * each popular, trending and waiting starter writes the extra explicitly.
     */
    public static void getPopular(Context context, int page) {
        getPopular(context, page, true);
    }

    public static void getPopular(Context context, int page, boolean cacheOnly) {
        TmdbCallService.cancel();
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_POPULAR);
        intent.putExtra(EXTRA_SEARCH_PAGE, page);
        intent.putExtra(EXTRA_CACHE_ONLY, cacheOnly);
        context.startService(intent);
    }

    public static void getTrending(Context context, int page) {
        getTrending(context, page, true);
    }

    public static void getTrending(Context context, int page, boolean cacheOnly) {
        TmdbCallService.cancel();
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_TRENDING);
        intent.putExtra(EXTRA_SEARCH_PAGE, page);
        intent.putExtra(EXTRA_CACHE_ONLY, cacheOnly);
        context.startService(intent);
    }

    public static void getWaiting(Context context, int page) {
        getWaiting(context, page, true);
    }

    public static void getWaiting(Context context, int page, boolean cacheOnly) {
        TmdbCallService.cancel();
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_WAITING);
        intent.putExtra(EXTRA_SEARCH_PAGE, page);
        intent.putExtra(EXTRA_CACHE_ONLY, cacheOnly);
        context.startService(intent);
    }

    /**
     * The id is read back with a default of 0 and passed on with no range check.
     */
    public static void startSearchActor(Context context, Integer idFromTMDb) {
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_ACTOR);
        intent.putExtra(EXTRA_ACTOR, idFromTMDb);
        context.startService(intent);
    }

    /**
     * Unlike startGetSerie, this path has no id check before the call service. Failures are only
     * logged.
     */
    public static void getVideo(Context context, Long serieId, boolean fromSearch) {
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_VIDEO);
        intent.putExtra(EXTRA_SERIE, serieId);
        intent.putExtra(EXTRA_FROM_SEARCH, fromSearch);
        context.startService(intent);
    }

    /**
     * The page is read back with a default of 1, and cancel() runs before queuing, as in the other
     * paged list starters.
     */
    public static void similar(Context context, Long serieId, int page) {
        TmdbCallService.cancel();
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_SIMILAR);
        intent.putExtra(EXTRA_SERIE, serieId);
        intent.putExtra(EXTRA_SEARCH_PAGE, page);
        context.startService(intent);
    }

    /**
     * Dates travel as epoch milliseconds and lists as long arrays. A null date, or a null or empty
     * list, is left out entirely, and onHandleIntent turns each missing extra back into null.
     */
    public static void discover(Context context, Calendar dateBefore, Calendar dateAfter, List<Long> genres, List<Long> networks, int page) {
        TmdbCallService.cancel();
        Intent intent = new Intent(context, TmdbIntentServices.class);
        intent.setAction(ACTION_DISCOVER);
        if (dateBefore != null) {
            intent.putExtra(EXTRA_DATE_BEFORE, dateBefore.getTimeInMillis());
        }
        if (dateAfter != null) {
            intent.putExtra(EXTRA_DATE_AFTER, dateAfter.getTimeInMillis());
        }
        // For genres [16, 35], this writes long[]{16, 35}, and getExtraList rebuilds [16, 35] in
        // the same order.
        if (genres != null && genres.size() > 0) {
            long[] genresArray = new long[genres.size()];
            for (int i = 0; i < genres.size(); i++) {
                genresArray[i] = genres.get(i);
            }
            intent.putExtra(EXTRA_GENRES, genresArray);
        }
        if (networks != null && networks.size() > 0) {
            long[] networksArray = new long[networks.size()];
            for (int i = 0; i < networks.size(); i++) {
                networksArray[i] = networks.get(i);
            }
            intent.putExtra(EXTRA_NETWORKS, networksArray);
        }

        // The page is always written, so the default of 1 applies only to intents built elsewhere.
        intent.putExtra(EXTRA_SEARCH_PAGE, page);
        context.startService(intent);
    }

    /**
     * Passes this service as the call service's context. Intents are handled on the single worker
     * thread, so the null check and assignment are not raced.
     */
    private TmdbCallService getCallService() {
        if (callService == null) {
            callService = new TmdbCallService(this);
        }
        return callService;
    }

    /**
     * A null intent or an unknown action falls through every branch and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CONFIG.equals(action)) {
                final boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
                handleActionConfig(force);
            } else if (ACTION_SEARCH.equals(action)) {
                final String query = intent.getStringExtra(EXTRA_SEARCH_QUERY);
                // Page 1 is the result when the one-argument startActionSearch was used.
                final int page = intent.getIntExtra(EXTRA_SEARCH_PAGE, 1);
                handleActionSearch(query, page);
            } else if (ACTION_GENRE.equals(action)) {
                final boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
                handleGetGenres(force);
            } else if (ACTION_SERIE.equals(action)) {
                // A missing id reads as 0 and is then rejected by handleSerie's check.
                final Long serieId = intent.getLongExtra(EXTRA_SERIE, 0);
                handleSerie(serieId);
            } else if (ACTION_MIGRATE.equals(action)) {
                handleMigrate();
            } else if (ACTION_TRENDING.equals(action)) {
                final int page = intent.getIntExtra(EXTRA_SEARCH_PAGE, 1);
                final boolean cacheonly = intent.getBooleanExtra(EXTRA_CACHE_ONLY, false);
                handleTrending(page, cacheonly);
            } else if (ACTION_POPULAR.equals(action)) {
                final int page = intent.getIntExtra(EXTRA_SEARCH_PAGE, 1);
                final boolean cacheonly = intent.getBooleanExtra(EXTRA_CACHE_ONLY, false);
                handlePopular(page, cacheonly);
            } else if (ACTION_ACTOR.equals(action)) {
                final int actorId = intent.getIntExtra(EXTRA_ACTOR, 0);
                handleActor(actorId);
            } else if (ACTION_VIDEO.equals(action)) {
                final Long serieId = intent.getLongExtra(EXTRA_SERIE, 0);
                final boolean fromSearch = intent.getBooleanExtra(EXTRA_FROM_SEARCH, false);
                handleVideo(serieId, fromSearch);
            } else if (ACTION_SIMILAR.equals(action)) {
                final int page = intent.getIntExtra(EXTRA_SEARCH_PAGE, 1);
                final Long serieId = intent.getLongExtra(EXTRA_SERIE, 0);
                handleSimilar(serieId, page);
            } else if (ACTION_WAITING.equals(action)) {
                final int page = intent.getIntExtra(EXTRA_SEARCH_PAGE, 1);
                final boolean cacheonly = intent.getBooleanExtra(EXTRA_CACHE_ONLY, false);
                handleWaiting(page, cacheonly);
            } else if (ACTION_DISCOVER.equals(action)) {
                // Each of these helpers yields null for an absent extra, so handleDiscover must
                // accept null dates and lists.
                Calendar dateBefore = getExtraDate(intent, EXTRA_DATE_BEFORE);
                Calendar dateAfter = getExtraDate(intent, EXTRA_DATE_AFTER);
                List<Long> genres = getExtraList(intent, EXTRA_GENRES);
                List<Long> networks = getExtraList(intent, EXTRA_NETWORKS);
                final int page = intent.getIntExtra(EXTRA_SEARCH_PAGE, 1);
                handleDiscover(dateBefore, dateAfter, genres, networks, page);
            }
        }
    }

    /**
     * Returns null rather than an empty list when the extra is missing or has no elements. An
     * empty list given to discover() therefore reaches the handler as null.
     */
    private List<Long> getExtraList(Intent intent, String extra) {
        List<Long> retour = null;
        long[] list = intent.getLongArrayExtra(extra);
        if (list != null && list.length > 0) {
            retour = new ArrayList<>();
            for (long val : list) {
                retour.add(val);
            }
        }
        return retour;
    }

    // A missing date extra reads as 0 and yields null
    private Calendar getExtraDate(Intent intent, String extra) {
        Calendar res = null;
        long time = intent.getLongExtra(extra, 0);
        if (time != 0) {
            res = new GregorianCalendar();
            res.setTimeInMillis(time);
        }
        return res;
    }

    /**
     * Exceptions from this and the other plain delegates are not caught here and leave
     * onHandleIntent.
     */
    private void handleActionConfig(boolean force) {
        getCallService().handleActionConfig(force);
    }

    private void handleActionSearch(String query, int page) {
        getCallService().handleActionSearch(query, page);
    }

    private void handleGetGenres(boolean force) {
        getCallService().handleGetGenres(force);
    }

    /**
     * Only ids above 0 reach the call service. On any exception, the stored serie, if found, is
     * flagged as in error and saved, and an ERROR SerieEvent carrying the id is posted on the
     * default EventBus.
     */
    private void handleSerie(Long serieId) {
        try {
            if (serieId > 0) {
                getCallService().handleSerie(serieId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error download tmdb serie");
            if (serieId > 0) {
                // The helper is opened only on the failure path and closed below, whether or not
                // the serie exists.
                DatabaseHelper db = DatabaseHelper.getHelper(this);
                Serie serie = db.getSerieDAO().get(serieId);
                if (serie != null) {
                    serie.setInError(true);
                    db.getSerieDAO().update(serie);
                    EventBus.getDefault().post(new SerieEvent(SerieEvent.SerieEventType.ERROR, serieId));
                }
                db.close();
            }
        }
    }

    /**
     * Exceptions are only logged. No flag is set and no event is posted, unlike in handleSerie.
     */
    private void handleVideo(Long serieId, boolean fromSearch) {
        try {
            getCallService().handleVideo(serieId, fromSearch);
        } catch (Exception e) {
            Log.e(TAG, "Error getting video");
        }
    }

    private void handleMigrate() {
        getCallService().handleMigrate();
    }

    private void handleTrending(int page, boolean cacheonly) {
        getCallService().handleTrending(page, cacheonly);
    }

    private void handlePopular(int page, boolean cacheonly) {
        getCallService().handlePopular(page, cacheonly);
    }

    /**
     * The waiting action is served by the call service's handleAnticipating.
     */
    private void handleWaiting(int page, boolean cacheonly) {
        getCallService().handleAnticipating(page, cacheonly);
    }

    private void handleActor(int actorId) {
        getCallService().handleActor(actorId);
    }

    /**
     * Takes a primitive long, so the Long from onHandleIntent is unboxed at the call.
     */
    private void handleSimilar(long serieId, int page) {
        getCallService().handleSimilar(serieId, page);
    }

    private void handleDiscover(Calendar dateBefore, Calendar dateAfter, List<Long> genres, List<Long> networks, int page) {
        getCallService().handleDiscover(dateBefore, dateAfter, genres, networks, page);
    }
}
