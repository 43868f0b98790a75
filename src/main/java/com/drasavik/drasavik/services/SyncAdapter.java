/*
 * Refreshes locally stored series from the TMDB change list during a framework sync. It reads the
 * last synchronisation date from preferences, falling back to fourteen days ago, fetches every
 * page of changes since that day, and reloads each changed series that is stored and was last
 * updated before that date, notifying observers of its content URI. The new synchronisation time
 * is saved only after all of that succeeds. Any exception is logged and counted as an I/O error,
 * and the database helper is closed in every case.
 */
package com.drasavik.drasavik.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.drasavik.drasavik.Constants;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.provider.SerieContentProvider;
import com.drasavik.drasavik.tmdb.models.TmdbChange;
import com.drasavik.drasavik.tmdb.rest.TmdbApi;
import com.drasavik.drasavik.tmdb.services.RetrofitBuilder;
import com.drasavik.drasavik.tmdb.services.TmdbCallService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = SyncAdapter.class.getName();

    ContentResolver mContentResolver;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        mContentResolver = context.getContentResolver();
    }

    public SyncAdapter(Context context, boolean autoInitialize,
                       boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(getContext());
        try {
            TmdbCallService callService = new TmdbCallService(getContext());
            TmdbApi api = RetrofitBuilder.getAdapter(getContext()).create(TmdbApi.class);

            Date lastTmdbSynchro = Tools.getPrefDate(getContext(), Constants.LAST_SYNCHRO);
            if (lastTmdbSynchro == null) {
                Calendar twoWeeksAgo = new GregorianCalendar();
                // The default lenient calendar accepts a day below 1 and rolls back into earlier
                // months; for example, on the 5th the value -9 lands fourteen days earlier in the
                // previous month.
                twoWeeksAgo.set(Calendar.DAY_OF_MONTH, twoWeeksAgo.get(Calendar.DAY_OF_MONTH) - 14);
                lastTmdbSynchro = twoWeeksAgo.getTime();
            }

            // Only the day is sent, formatted in the default time zone, so changes made earlier on
            // the day of the last sync are requested again.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date = sdf.format(lastTmdbSynchro);

            // Page 1 is fetched first to learn total_pages; a failed response gives a null body,
            // which throws on the next use and ends up in the catch.
            TmdbChange changeResponse = api.getChanges(1, date).execute().body();

            // Working List
            List<TmdbChange.TmdbChangeResult> changes = changeResponse.getResults();

            // The remaining pages are appended to the first page's list; with total_pages 3, pages
            // 2 and 3 follow page 1.
            for (int i = 2; i <= changeResponse.getTotal_pages(); i++) {
                changeResponse = api.getChanges(i, date).execute().body();
                changes.addAll(changeResponse.getResults());
            }

            // Refresh the stored series changed since the last synchronisation
            for (TmdbChange.TmdbChangeResult change : changes) {
                Serie s = dbHelper.getSerieDAO().get(change.getId());
                // Only series already stored are refreshed, and only if they were never updated or
                // were updated before the previous sync date.
                if (s != null
                        && (s.getLastUpdate() == null
                        || s.getLastUpdate().getTime() < lastTmdbSynchro.getTime())) {
                    callService.handleSerie(change.getId());

                    Uri uri = Uri.parse(SerieContentProvider.CONTENT_URI + "/" + s.getId());
                    // Passing false for syncToNetwork keeps this notification from requesting
                    // another sync.
                    getContext().getContentResolver().notifyChange(uri, null,false);
                }
            }

            // This is reached only when every call above succeeded, so a failed sync starts again
            // from the same date next time.
            Tools.setPrefValue(getContext(), Constants.LAST_SYNCHRO, new Date());

        } catch (Exception e) {
            Log.e(TAG, "Sync error", e);

            // A counted I/O exception marks the sync result as a soft error, which lets the
            // framework retry.
            syncResult.stats.numIoExceptions++;
        } finally {
            dbHelper.close();
        }
    }
}
