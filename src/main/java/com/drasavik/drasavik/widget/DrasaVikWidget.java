package com.drasavik.drasavik.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.drasavik.drasavik.R;

/**
 * Home screen widget showing the watch list. Rows come from WidgetListService; a click on a row
 * starts WidgetLaunchService with the fill-in extras set by WidgetListFactory. SerieHelper asks the
 * placed widgets to reload their list when the data changes.
 */
public class DrasaVikWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent listIntent = new Intent(context, WidgetListService.class);
            listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras are ignored when intents are compared, so the data makes each widget's intent
            // distinct and gives each widget its own factory.
            listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_drasavik);
            views.setRemoteAdapter(R.id.widgetListView, listIntent);

            // Template completed by each row's fill-in intent (ACTION, serieId, episodeId).
            Intent launchIntent = new Intent(context, WidgetLaunchService.class);
            PendingIntent launchPendingIntent = PendingIntent.getService(context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.widgetListView, launchPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
