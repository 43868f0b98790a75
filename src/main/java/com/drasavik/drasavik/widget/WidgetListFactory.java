/*
 * Feeds a home-screen collection widget with one row per entry of the watch list from
 * DatabaseHelper. The list is loaded in onCreate and reloaded in onDataSetChanged, with the helper
 * opened and closed each time, while the config is read once and cached through getConfig. Each
 * row shows the series name, next episode, episode count and a poster fetched synchronously. It
 * also carries two fill-in intents whose ACTION, serieId and episodeId extras WidgetLaunchService
 * reads back. getCount and getViewAt expect the list to be loaded, so they rely on onCreate having
 * run and onDestroy not yet.
 */
package com.drasavik.drasavik.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.WatchSerie;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.List;

class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    private final int appWidgetId;
    private final Context context;
    private TmdbConfig config;

    private List<WatchSerie> watchSeries;

    public WidgetListFactory(Context context, Intent intent) {
        this.context = context;
        // Id of the widget instance this factory serves, or INVALID_APPWIDGET_ID when the intent
        // lacks the extra.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        config = databaseHelper.getConfig();
        watchSeries = databaseHelper.getWatchList();
        databaseHelper.close();

        Tools.initImageLoader(context);
    }

    @Override
    public void onDataSetChanged() {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        watchSeries = databaseHelper.getWatchList();
        databaseHelper.close();
    }

    @Override
    public void onDestroy() {
        // After this, getItemId is the only method here that checks for the null list.
        watchSeries.clear();
        watchSeries = null;
    }

    @Override
    public int getCount() {
        return watchSeries.size();
    }

    /**
     * Returns the cached config, reading it from the database once more if onCreate got null; a
     * null result makes getViewAt show the grey placeholder.
     */
    public TmdbConfig getConfig() {
        if(config == null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
            config = databaseHelper.getConfig();
            databaseHelper.close();
        }

        return config;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        WatchSerie watchSerie = watchSeries.get(position);

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item_adapter);
        rv.setTextViewText(R.id.widgetSerieTitleView, watchSerie.getSerie().getDisplayName());
        if(watchSerie.getEpisode() != null) {
            // The subtitle is set only when the row has a next episode; otherwise that view is
            // left untouched.
            rv.setTextViewText(R.id.widgetSerieSubtitleView, context.getString(R.string.home_subtitle_episode,
                    Tools.getEpisodeFullName(context, watchSerie.getEpisode()), watchSerie.getEpisode().getName()));
        }

        rv.setTextViewText(R.id.widgetNbEpisodes, watchSerie.getCount().toString());

        if(getConfig() != null) {
            String posterPath = Tools.getPosterPath(getConfig(), watchSerie.getSerie().getDefaultPoster());
            // The downloader gets a 100 ms connect and 500 ms read timeout, so a slow server gives
            // up quickly; loadImageSync blocks this call until the image loads or fails, and a
            // null bitmap shows the grey rectangle.
            ImageLoaderConfiguration loaderConfig = new ImageLoaderConfiguration.Builder(context)
                    .imageDownloader(new BaseImageDownloader(context, 100, 500))
                    .build();
            ImageLoader.getInstance().init(loaderConfig);
            Bitmap bmp = ImageLoader.getInstance().loadImageSync(posterPath);
            if(bmp == null) {
                rv.setImageViewResource(R.id.widgetSeriePosterView, R.drawable.grey_rect);
            } else {
                rv.setImageViewBitmap(R.id.widgetSeriePosterView, bmp);
            }
        } else {
            rv.setImageViewResource(R.id.widgetSeriePosterView, R.drawable.grey_rect);
        }

        Intent intent = new Intent();
        intent.putExtra("ACTION", WidgetLaunchService.LAUNCH_ACTIVITY);
        intent.putExtra("serieId", watchSerie.getSerie().getId());
        // A row with no episode gets no episode id, and WidgetLaunchService then does nothing.
        if(watchSerie.getEpisode() != null) {
            intent.putExtra("episodeId", watchSerie.getEpisode().getId());
        }
        rv.setOnClickFillInIntent(R.id.widgetItemMainView, intent);

        Intent intentWatch = new Intent();
        intentWatch.putExtra("ACTION", WidgetLaunchService.WATCH_EPISODE);
        // Without an episode the watch button's intent has no episodeId, so WidgetLaunchService
        // marks nothing.
        if(watchSerie.getEpisode() != null) {
            intentWatch.putExtra("episodeId", watchSerie.getEpisode().getId());
        }
        rv.setOnClickFillInIntent(R.id.widgetWatchBtn, intentWatch);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to id 0 for a missing list, an out-of-range position or a row without a
        // series; hasStableIds declares these ids unstable.
        if(watchSeries != null) {
            if (position < watchSeries.size()) {
                Serie serie = watchSeries.get(position).getSerie();
                if (serie != null) {
                    return watchSeries.get(position).getSerie().getId();
                }
            }
        }

        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
