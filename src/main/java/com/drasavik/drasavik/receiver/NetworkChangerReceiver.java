/*
 * Listens for broadcasts and, when the active network is Wi-Fi or mobile, reads the series marked
 * as in error from the database and asks the TMDB intent service to fetch each one again by its
 * id.
 */
package com.drasavik.drasavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;

import java.util.List;

public class NetworkChangerReceiver extends BroadcastReceiver {

    /**
     * Reconnect when network is back
     * @param context context
     * @param intent intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, so nothing is reloaded
        // while offline; other network types are skipped as well.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null &&
                (netInfo.getType() == ConnectivityManager.TYPE_WIFI
                || netInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            // Wifi or mobile network available, reload the series in error
            DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);

            List<Serie> series = dbHelper.getSerieDAO().inError();

            // The helper is closed before the loop, which needs only the ids from the returned
            // list.
            dbHelper.close();

            for (Serie serie : series) {
                TmdbIntentServices.startGetSerie(context, serie.getId());
            }
        }
    }
}
