/*
 * Applies user actions on episodes and series to three places in turn: the local database through
 * DatabaseHelper, the remote copy through FirebaseHelper, and the home-screen widgets. The id
 * overloads load the Episode and hand it to the object overloads, which do the writes.
 */
package com.drasavik.drasavik.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.drasavik.drasavik.widget.DrasaVikWidget;

import java.util.Date;

public class SerieHelper {

    public static void watchEpisode(Context ctxt, Long episodeId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(ctxt);
        Episode episode = helper.getEpisodeDAO().get(episodeId);
        watchEpisode(ctxt, episode);
        helper.close();
    }
    /**
     * Order: the flag and date are set, the row is saved and the helper closed, then
     * FirebaseHelper is told, and only after both writes are the widgets asked to reload.
     */
    public static void watchEpisode(Context ctxt, Episode episode) {
        DatabaseHelper helper = DatabaseHelper.getHelper(ctxt);
        episode.setWatched(true);
        episode.setWatchDate(new Date());
        helper.getEpisodeDAO().update(episode);
        helper.close();
        FirebaseHelper.getHelper().updateEpisode(episode);

        SerieHelper.notifyWidget(ctxt);
    }

    public static void unwatchEpisode(Context ctxt, Long episodeId) {
        DatabaseHelper helper = DatabaseHelper.getHelper(ctxt);
        Episode episode = helper.getEpisodeDAO().get(episodeId);
        unwatchEpisode(ctxt, episode);
        helper.close();
    }
    /**
     * Mirror of watchEpisode: the watch date goes back to null, and the remote entry is removed
     * rather than updated.
     */
    public static void unwatchEpisode(Context ctxt, Episode episode) {
        DatabaseHelper helper = DatabaseHelper.getHelper(ctxt);
        episode.setWatched(false);
        episode.setWatchDate(null);
        helper.getEpisodeDAO().update(episode);
        helper.close();
        FirebaseHelper.getHelper().removeEpisode(episode);
        SerieHelper.notifyWidget(ctxt);
    }
    /**
     * Saves a local Serie built from the search result and flags the result itself as followed. It
     * then pushes the new series to FirebaseHelper and starts TmdbIntentServices to fetch the full
     * series by the search id. The returned Serie is the local copy.
     */
    public static Serie followSerie(Context ctxt, SearchResponse.SearchResult searchResult) {
        DatabaseHelper helper = DatabaseHelper.getHelper(ctxt);
        Serie savedSerie = helper.copySearchSerie(searchResult);
        searchResult.setFollowed(true);
        FirebaseHelper.getHelper().updateSerie(savedSerie);
        TmdbIntentServices.startGetSerie(ctxt, searchResult.getId());
        helper.close();
        return savedSerie;
    }

    /**
     * Asks every placed DrasaVikWidget to reload its list; the id array is empty when none is
     * placed.
     */
    public static void notifyWidget(Context ctxt) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(ctxt, DrasaVikWidget.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widgetListView);
    }
}
