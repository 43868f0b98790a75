/*
 * Runs end-to-end checks of the app's background syncing. Each test starts a fresh Host and
 * launches the app. It then changes the signed-in user's data in the Firebase database, the legacy
 * SQLite file, the connectivity state or the widget. After the host settles, it reads the result
 * back from the local DatabaseHelper tables, the Home list, the widget rows or the account.
 * Helpers build references under users/<uid>, build value maps from key/value pairs, and render
 * Home and widget rows in the same "title subtitle" form so the two lists can be compared.
 */
package com.drasavik.drasavik;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.OldDatabaseHelper;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.drasavik.drasavik.utils.SerieHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 34-39 and 42: live sync, restore, daily TMDB changes, retry on network, widget, legacy
 * database migration, usage events.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncJobsTest {

    /**
     * Fresh for each test: setUp starts it and tearDown closes it, so no two tests share a Host.
     */
    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    // Job 34: changes made in the account from another device reach this one while a screen shows
    @Test
    public void liveSyncAppliesAccountChanges() throws Exception {
        // Launching first signs in, so account() below has a current user whose uid it can build
        // paths from.
        host.launch();
        for (long episode = 50010101; episode <= 50010103; episode++) {
            // Each of the three episodes is written as watched for series 5001;
            // ServerValue.TIMESTAMP is replaced by the database's own time when the write is
            // applied.
            account("episodes/" + episode).setValue(map("watched", true, "serieId", 5001, "watchDate", 1000L, "lastRead", ServerValue.TIMESTAMP));
        }
        account("series/5001").setValue(map("name", "The Kestrel Files", "archive", false, "lastRead", ServerValue.TIMESTAMP));
        account("series/5003").setValue(map("name", "Starward Academy", "archive", false, "lastRead", ServerValue.TIMESTAMP));
        // Settling lets the app apply these account writes before Home is read. With E01 to E03
        // watched, the Kestrel Files shows E04, and Starward Academy, with nothing watched, shows
        // E01.
        host.settle();
        assertEquals(Arrays.asList("The Kestrel Files S01E04 Paper Trail", "Starward Academy S01E01 Orientation"), homeRows());

        follow(5005);
        // Following also writes the series into the account, with archive false.
        assertEquals(false, host.account("series/5005/archive"));
        account("series/5003").updateChildren(map("archive", true, "lastRead", ServerValue.TIMESTAMP));
        account("episodes/50030102").setValue(map("watched", true, "serieId", 5003, "lastRead", ServerValue.TIMESTAMP));
        // Removing the series from the account deletes the local row, so serie(5005) gives null
        // rather than an archived series.
        account("series/5005").removeValue();
        host.settle();
        assertTrue(serie(5003).isArchive());
        assertTrue(episode(50030102).isWatched());
        assertNull(serie(5005));
    }

    // Job 35: a restore cut short is run again at launch, with a series TMDB does not know
    @Test
    public void restoreRunsAgainAtLaunch() throws Exception {
        // an earlier launch signed in and stored the TMDB configuration
        host.launch();
        // Three series are written at once: one is archived, and 9999 is the one the test expects
        // TMDB not to know. None of them has been followed on this device.
        account("series").setValue(map("5001", map("name", "The Kestrel Files", "archive", false),
                "5008", map("name", "Lantern Street", "archive", true), "9999", map("name", "Gone", "archive", false)));
        account("episodes").setValue(map("50010101", map("watched", true, "serieId", 5001), "50010102", map("watched", true, "serieId", 5001),
                "50080101", map("watched", true, "serieId", 5008)));
        // Setting needSynchro makes the next launch run the restore again; the assertion below
        // shows the flag is cleared once it finishes.
        Tools.setPrefValue(host.app, "needSynchro", true);
        host.launch();
        // Only the Kestrel Files gives a Home row: Lantern Street is archived and 9999 gives none.
        // With E01 and E02 watched, its next episode is E03.
        assertEquals(Arrays.asList("The Kestrel Files S01E03 The Lighthouse Keeper"), homeRows());
        assertTrue(serie(5008).isArchive());
        assertTrue(episode(50080101).isWatched());
        assertFalse(Tools.getPrefBoolean(host.app, "needSynchro"));
        // The series TMDB does not know, restored last, leaves the live sync running.
        account("episodes/50010103").setValue(map("watched", true, "serieId", 5001, "lastRead", ServerValue.TIMESTAMP));
        host.settle();
        assertTrue(episode(50010103).isWatched());
    }

    // Job 36: the sync adapter reloads the followed series TMDB changed since the last sync
    @Test
    public void dailySyncReloadsChangedSeries() throws Exception {
        host.launch();
        follow(5001, 5002, 5003);
        Date kestrel = serie(5001).getLastUpdate();
        Date starward = serie(5003).getLastUpdate();
        // The first sync returns one entry and leaves 5003's lastUpdate as it was at follow time.
        // It stores lastTmdbSynchro, which is later than that load time.
        assertEquals(1, host.sync().size());
        assertEquals(starward, serie(5003).getLastUpdate());
        Date lastSync = Tools.getPrefDate(host.app, "lastTmdbSynchro");
        assertTrue(lastSync.after(starward));
        // The second sync reloads 5003 but not 5001: 5003's lastUpdate moves past lastSync, 5001's
        // stays as captured after following, and lastTmdbSynchro advances again.
        host.sync();
        assertTrue(serie(5003).getLastUpdate().after(lastSync));
        assertEquals(kestrel, serie(5001).getLastUpdate());
        assertTrue(Tools.getPrefDate(host.app, "lastTmdbSynchro").after(lastSync));
    }

    // Job 37: series whose download failed offline are fetched when a network connects
    @Test
    public void connectedNetworkFetchesSeriesInError() throws Exception {
        host.launch();
        // Starting then stopping the server leaves it unreachable, so both follows below fail and
        // their series are stored in error; the server runs again only afterwards.
        ReplacementServer.start().stop();
        follow(5001, 5003);
        ReplacementServer.start();
        assertTrue(serie(5001).isInError() && serie(5003).isInError());
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the connectivity broadcast leaves the series in error, so the
        // fetch needs a connected network and not the broadcast alone.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(serie(5001).isInError());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once a connected Wi-Fi network is reported, the same broadcast fetches both series, and
        // both reach Home.
        assertFalse(serie(5001).isInError() || serie(5003).isInError());
        assertEquals(2, homeRows().size());
    }

    // Job 38: the widget lists what Home lists; its check marks watched, a row opens the episode
    @Test
    public void widgetListsMarksAndOpens() throws Exception {
        host.launch();
        follow(5001, 5003);
        // placeWidget returns the widget id that widgetRows takes to read the rows bound for the
        // widget's list view.
        int widget = host.placeWidget();
        List<View> rows = host.widgetRows(widget, R.id.widgetListView);
        assertEquals(homeRows(), texts(rows));
        // The check on the first row marks the Kestrel Files' first episode, 50010101, watched
        // both locally and in the account.
        rows.get(0).findViewById(R.id.widgetWatchBtn).performClick();
        host.settle();
        assertTrue(episode(50010101).isWatched());
        assertEquals(true, host.account("episodes/50010101/watched"));
        rows = host.widgetRows(widget, R.id.widgetListView);
        // After the mark, the first row moves on to E02 and its count view reads 8.
        assertEquals("The Kestrel Files S01E02 Low Tide 8", texts(rows).get(0) + " " + text(rows.get(0), R.id.widgetNbEpisodes));
        ((AbsListView) rows.get(1).getParent()).performItemClick(rows.get(1), 1, 0);
        host.settle();
        assertEquals("Orientation", text(host.top(EpisodeActivity.class).findViewById(android.R.id.content), R.id.episode_info_title));
        // subList(2, 5) takes visited entries 2 to 4, after the first two from the launch, showing
        // the tap passes through Home and the series screen to the episode.
        assertEquals(Arrays.asList("HomeActivity", "SerieActivity", "EpisodeActivity"), host.visited.subList(2, 5));
    }

    // Job 39: a legacy database's series are moved to TMDB ids at launch (one TMDB does not know is
    // skipped), then the database is deleted
    @Test
    public void legacyDatabaseMigratesAtLaunch() throws Exception {
        // The legacy tables are created by hand in the old helper's database, with one user, three
        // series, three seasons and six episodes; it is closed before the app reads it.
        OldDatabaseHelper old = OldDatabaseHelper.getHelper(host.app);
        SQLiteDatabase db = old.getWritableDatabase();
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, email TEXT, firstname TEXT, lastname TEXT, nickname TEXT)");
        db.execSQL("CREATE TABLE serie (id INTEGER PRIMARY KEY, tvdbId TEXT, name TEXT, archive INTEGER)");
        db.execSQL("CREATE TABLE season (id INTEGER PRIMARY KEY, seasonNumber INTEGER, serie_id INTEGER)");
        db.execSQL("CREATE TABLE episode (id INTEGER PRIMARY KEY, episodeNumber INTEGER, watched INTEGER, notified INTEGER, season_id INTEGER)");
        db.execSQL("INSERT INTO user VALUES (1, 'ada@example.com', 'Ada', 'Byron', 'ada')");
        // Series 1 is the one TMDB does not know; series 2 is the Kestrel Files and series 3 is
        // the archived Lantern Street.
        db.execSQL("INSERT INTO serie VALUES (1, '70000', 'Unknown', 0), (2, '81001', 'The Kestrel Files', 0), (3, '81008', 'Lantern Street', 1)");
        db.execSQL("INSERT INTO season VALUES (11, 1, 2), (12, 2, 2), (21, 1, 3)");
        // Season 11 is Kestrel season 1, with episodes 1 to 3 watched and notified and episode 4
        // not; season 12 is its season 2, and season 21 is Lantern Street's season 1.
        db.execSQL("INSERT INTO episode VALUES (111, 1, 1, 1, 11), (112, 2, 1, 1, 11), (113, 3, 1, 1, 11), (114, 4, 0, 0, 11), (121, 1, 1, 1, 12), (211, 1, 1, 1, 21)");
        old.close();
        // Started while nobody is signed in, it has no account to move the series to: it keeps
        // the legacy database for a later run.
        TmdbIntentServices.migrateSerie(host.app);
        host.settle();
        assertTrue(host.app.getDatabasePath("drasavik.db").exists());
        // This launch signs in and runs the migration again. The asserts show the watched,
        // notified and archive flags carried to the TMDB episodes and series, those rows and the
        // first name written to the account, and the file deleted.
        host.launch();
        assertTrue(episode(50010103).isWatched() && episode(50010103).isNotified() && episode(50010201).isWatched());
        assertFalse(episode(50010104).isWatched());
        assertTrue(serie(5008).isArchive() && episode(50080101).isWatched() && !serie(5001).isArchive());
        assertEquals("Ada", host.account("data/firstname"));
        assertTrue(host.account("series/5001") != null && host.account("episodes/50010103") != null);
        assertFalse(host.app.getDatabasePath("drasavik.db").exists());
    }

    // Job 42: screens, marks and notifications record their events in the analytics stand-in
    @Test
    public void usageEventsAreRecorded() throws Exception {
        host.launch();
        follow(5003);
        int widget = host.placeWidget();
        List<View> rows = host.widgetRows(widget, R.id.widgetListView);
        ((AbsListView) rows.get(0).getParent()).performItemClick(rows.get(0), 0, 0);
        host.settle();
        host.top(EpisodeActivity.class).findViewById(R.id.episode_watch_btn).performClick();
        host.settle();
        List<String> events = new ArrayList<>();
        // Each event becomes "name key=value" from the first key of its bundle only, so every
        // logged event must carry at least one parameter.
        for (android.util.Pair<String, android.os.Bundle> event : FirebaseAnalytics.getInstance(host.app).getLoggedEvents()) {
            events.add(event.first + " " + event.second.keySet().iterator().next() + "=" + event.second.get(event.second.keySet().iterator().next()));
        }
        // containsAll ignores order and extra events; on failure the message prints the whole
        // list.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("screen screen_name=Home", "notification action=show",
                "screen screen_name=Episode", "markAsView from=EpisodeView")));
        // Analytics must be tagged with the signed-in user's uid.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), FirebaseAnalytics.getInstance(host.app).getUserId());
    }

    // ------------------------------------------------------------------------------- helpers

    /** Follows the series as a search result's follow control does. */
    private void follow(long... ids) {
        // Each result carries only the TMDB id and SerieHelper.followSerie does the rest; one
        // settle after the loop lets all the follows finish.
        for (long id : ids) {
            SearchResponse.SearchResult result = new SearchResponse().newSearchResult();
            result.setId(id);
            SerieHelper.followSerie(host.app, result);
        }
        host.settle();
    }

    private DatabaseReference account(String path) {
        // Paths are relative to users/<uid> of the signed-in user. getCurrentUser() must be
        // non-null, so this is called only after host.launch().
        return FirebaseDatabase.getInstance().getReference().child("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + path);
    }


    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value, with keys as Strings: map("archive", true,
        // "lastRead", t) gives {archive=true, lastRead=t}. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A helper is opened and closed on each call, so each read sees the current table. The result
     * is null when the row is absent, which the removal check in Job 34 relies on.
     */
    private Serie serie(long id) {
        DatabaseHelper helper = DatabaseHelper.getHelper(host.app);
        try {
            return helper.getSerieDAO().get(id);
        } finally {
            helper.close();
        }
    }

    private Episode episode(long id) {
        DatabaseHelper helper = DatabaseHelper.getHelper(host.app);
        try {
            return helper.getEpisodeDAO().get(id);
        } finally {
            helper.close();
        }
    }

    /** Home's rows as its adapter binds them: title, then next episode. */
    @SuppressWarnings("unchecked")
    private List<String> homeRows() {
        // Rows are bound into fresh holders from the adapter rather than read from the screen, so
        // rows out of view count too. Items of a view type other than 0 are left out, and no
        // adapter gives an empty list.
        RecyclerView list = (RecyclerView) host.top(HomeActivity.class).findViewById(R.id.serieListView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 0) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, i);
                rows.add(text(holder.itemView, R.id.homeSerieTitleView) + " " + text(holder.itemView, R.id.homeSerieSubtitleView));
            }
        }
        return rows;
    }

    private static List<String> texts(List<View> widgetRows) {
        List<String> texts = new ArrayList<>();
        for (View row : widgetRows) {
            // Uses the same "title subtitle" form as homeRows, so widget and Home lists compare
            // with equals.
            texts.add(text(row, R.id.widgetSerieTitleView) + " " + text(row, R.id.widgetSerieSubtitleView));
        }
        return texts;
    }

    private static String text(View parent, int id) {
        // The view with that id must exist and be a TextView, or this throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
