/*
 * Keeps the signed-in user's series and episodes in step between the local database and the
 * Firebase Realtime Database tree users/<uid>. The write methods push local changes into that tree
 * and stamp each entry with a server lastRead time. start and stop are counted, so the first start
 * registers child listeners for series and episodes stamped later than the time saved in
 * preferences. The last stop removes those listeners and saves a fresh time through lastRead.
 * suspend and restore pause and resume listening without touching the count. Incoming changes are
 * written into the local DAOs and announced on the series content URI.
 */
package com.drasavik.drasavik.model.firebase;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.User;
import com.drasavik.drasavik.model.provider.SerieContentProvider;
import com.drasavik.drasavik.tmdb.services.SynchroService;
import com.drasavik.drasavik.utils.NotificationUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FirebaseHelper {

    /**
     * Used three ways: as the timestamp child on each series and episode entry, as the node under
     * the user root, and as the preference key for the saved time.
     */
    public static final String LAST_READ = "lastRead";
    /**
     * Points to users/<uid> for the current Firebase user, or is null when no user is signed in.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DatabaseReference rootUserNode;
    private static FirebaseHelper helper = null;
    /**
     * getHelper increments this and close decrements it; when it reaches zero the shared instance
     * is dropped, so the next getHelper builds a new one.
     */
    private static AtomicInteger helperCount = new AtomicInteger(0);
    /**
     * Number of start calls not yet matched by stop; listeners run while this is above zero and
     * isSuspended is false.
     */
    private static AtomicInteger listenerCount = new AtomicInteger(0);
    public static boolean isSuspended = false;

    /**
     * Application context stored by startListen and used by lastRead and by both listeners.
     */
    private Context context;
    /**
     * Opened in startListen and closed and cleared in stopListen, so the listeners can use it only
     * while listening is active.
     */
    private DatabaseHelper databaseHelper;
    private DatabaseReference episodesNode;
    private DatabaseReference seriesNode;
    private DataSnapshot userNode;


    /**
     * Creates the shared instance on first use and counts every call, so each call should be
     * paired with close.
     */
    public static FirebaseHelper getHelper() {
        if (helper == null) {
            helper = new FirebaseHelper();
        }
        helperCount.incrementAndGet();
        return helper;
    }


    public FirebaseHelper() {
        update();
    }

    public void update() {
        update(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * A null user clears the root node, which makes isInitialized return false.
     */
    public void update(FirebaseUser user) {
        if (user != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference topUserNode = database.getReference().child("users");
            rootUserNode = topUserNode.child(user.getUid());
        } else {
            rootUserNode = null;
        }
    }


    public boolean isInitialized() {
        return this.rootUserNode != null;
    }


    /**
     * updateChildren changes only firstname and lastname under data and leaves the other children
     * of that node as they are.
     */
    public void updateUser(User user) {
        DatabaseReference node = getRootUserNode().child("data");
        Map<String, Object> map = new HashMap<>();
        map.put("firstname", user.getFirstname());
        map.put("lastname", user.getLastname());
        node.updateChildren(map);
    }


    public void updateSerie(Serie serie) {
        DatabaseReference node = getSerieNode(serie);
        Map<String, Object> map = new HashMap<>();
        map.put("archive", serie.isArchive());
        map.put("name", serie.getDisplayName());
        map.put("poster", serie.getDefaultPoster());
        map.put("fanart", serie.getDefaultFanart());
        // The server timestamp lifts this entry above the lower bound that other listening clients
        // use, so they receive the change.
        map.put(LAST_READ, ServerValue.TIMESTAMP);
        node.updateChildren(map);
    }

    public void removeSerie(Serie serie) {
        DatabaseReference node = getSerieNode(serie);
        node.removeValue();
    }

    public void updateEpisode(Episode episode) {
        DatabaseReference node = getEpisodeNode(episode);
        Map<String, Object> map = new HashMap<>();
        map.put("watched", episode.isWatched());
        map.put("serieId", episode.getSerieId());
        map.put(LAST_READ, ServerValue.TIMESTAMP);
        // A null watch date is sent as a null value, which makes updateChildren delete the
        // watchDate child instead of storing anything.
        map.put("watchDate", episode.getWatchDate() == null ? null : episode.getWatchDate().getTime());
        node.updateChildren(map);
    }

    /**
     * Writes a server timestamp to users/<uid>/lastRead/value, then reads it once and stores the
     * number in preferences, where the next startListen takes it as its lower bound.
     */
    public void lastRead() {
        if (getRootUserNode() != null) {
            DatabaseReference node = getRootUserNode().child(LAST_READ);
            Map<String, Object> map = new HashMap<>();
            map.put("value", ServerValue.TIMESTAMP);
            node.updateChildren(map);
            node.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Long lastRead = dataSnapshot.child("value").getValue(Long.class);
                    if (lastRead != null) {
                        Tools.setPrefValue(context, LAST_READ, lastRead);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    public void removeEpisode(Episode episode) {
        DatabaseReference node = getEpisodeNode(episode);
        node.removeValue();
    }

    public DatabaseReference getSerieNode(Serie serie) {
        return getRootUserNode().child("series").child(serie.getId().toString());
    }

    /**
     * Tries once more to resolve the signed-in user when no root is set, but can still return
     * null; every caller except lastRead chains child() directly, so they need a signed-in user.
     */
    private DatabaseReference getRootUserNode() {
        if (this.rootUserNode == null) {
            this.update();
        }
        return this.rootUserNode;
    }

    public DatabaseReference getEpisodesNode() {
        return getRootUserNode().child("episodes");
    }

    public DatabaseReference getUserNode() {
        return getRootUserNode().child("data");
    }

    public DatabaseReference getEpisodeNode(Episode episode) {
        return getRootUserNode().child("episodes").child(episode.getId().toString());
    }

    public void close() {
        if (helperCount.decrementAndGet() == 0)
            helper = null;
    }

    /**
     * Deletes the whole users/<uid> subtree: data, series, episodes and lastRead.
     */
    public void removeUser() {
        getRootUserNode().removeValue();
    }


    /**
     * Registers only when the root node is already set; unlike the write methods, it does not try
     * to resolve the user again.
     */
    private void startListen(Context context) {
        this.context = context.getApplicationContext();
        if (this.rootUserNode != null) {
            Long lastRead = Tools.getPrefLong(context, LAST_READ);

            databaseHelper = DatabaseHelper.getHelper(this.context);

            seriesNode = this.rootUserNode.child("series");
            episodesNode = this.rootUserNode.child("episodes");

            // The +0.1 skips entries stamped exactly at the saved time. For example, with a saved
            // value of 1000 the query starts at 1000.1, so an entry with lastRead 1000 is left out
            // and one with 1001 is delivered.
            double lastReadHack = lastRead + 0.1;

            // onChildAdded fires first for every existing entry at or above the bound and then for
            // each new one.
            seriesNode.
                    orderByChild(LAST_READ).
                    startAt(lastReadHack, LAST_READ).
                    addChildEventListener(seriesChildListener);

            episodesNode.
                    orderByChild(LAST_READ).
                    startAt(lastReadHack, LAST_READ).
                    addChildEventListener(episodesChildListener);
        }
    }


    /**
     * Saves the current time first, so the next startListen skips entries this session has already
     * seen.
     */
    private void stopListen() {

        lastRead();

        if (seriesNode != null) {
            seriesNode.removeEventListener(seriesChildListener);
        }

        if (episodesNode != null) {
            episodesNode.removeEventListener(episodesChildListener);
        }

        // The helper is closed and the fields are cleared, so a later startListen opens and
        // resolves everything again.
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        databaseHelper = null;
        seriesNode = null;
        episodesNode = null;

    }

    /**
     * Stops listening only when a start is outstanding; listenerCount is left as it was, so
     * restore can resume.
     */
    public static void suspend() {
        isSuspended = true;
        if (listenerCount.get() > 0)
            getHelper().stopListen();
    }

    public static void restore(Context context) {
        isSuspended = false;
        if (listenerCount.get() > 0)
            getHelper().startListen(context);
    }


    /**
     * getAndIncrement returns the count from before the call. Two overlapping starts therefore
     * leave the count at 2 with one set of listeners, and a start made while suspended only raises
     * the count.
     */
    public static void start(Context c) {
        if (listenerCount.getAndIncrement() == 0 && !isSuspended)
            getHelper().startListen(c);
    }

    /**
     * Only the stop that brings the count back to zero tears the listeners down.
     */
    public static void stop() {
        if (listenerCount.decrementAndGet() == 0)
            getHelper().stopListen();
    }


    private ChildEventListener seriesChildListener = new ChildEventListener() {

        // Creates a local series from the remote name, images and archive flag only when the id is
        // not known yet, and then asks SynchroService to fetch its full data.
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            // Entry keys are series ids in decimal; a key that is not a number makes parseLong
            // throw NumberFormatException.
            Long serieId = Long.parseLong(dataSnapshot.getKey());
            if (!databaseHelper.getSerieDAO().exist(serieId)) {
                SerieRef serieRef = dataSnapshot.getValue(SerieRef.class);
                Serie serie = new Serie();
                serie.setId(serieId);
                serie.setName(serieRef.getName());
                serie.setDisplayName(serieRef.getName());
                serie.setDefaultPoster(serieRef.getPoster());
                serie.setDefaultFanart(serieRef.getFanart());
                serie.setArchive(serieRef.isArchive());
                databaseHelper.getSerieDAO().create(serie);
                SynchroService.synchroSerie(context, serieId, serieRef);
            }
            // The entry is stamped with the server time whether or not a local series was created.
            dataSnapshot.getRef().child(LAST_READ).setValue(ServerValue.TIMESTAMP);
        }

        // For a series already stored locally only the archive flag is copied; an unknown id is
        // created as in onChildAdded.
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            Long serieId = Long.parseLong(dataSnapshot.getKey());
            Serie s = databaseHelper.getSerieDAO().get(serieId);
            SerieRef serieRef = dataSnapshot.getValue(SerieRef.class);

            if (serieRef != null) {
                if (s != null) {

                    s.setArchive(serieRef.isArchive());

                    if (databaseHelper == null) {
                        // No open helper: open one just for this update
                        databaseHelper = DatabaseHelper.getHelper(context);
                        databaseHelper.getSerieDAO().update(s);
                        databaseHelper.close();
                        databaseHelper = null;
                    } else {
                        databaseHelper.getSerieDAO().update(s);
                    }

                    // Refreshes the series notification for the new archive state, then tells
                    // observers of that series' content URI to reload.
                    NotificationUtils.addOrRemoveNotification(context, s);

                    Uri uri = Uri.parse(SerieContentProvider.CONTENT_URI + "/" + serieId);
                    //noinspection ConstantConditions
                    context.getContentResolver().notifyChange(uri, null, false);

                } else {
                    s = new Serie();
                    s.setId(serieId);
                    s.setName(serieRef.getName());
                    s.setDisplayName(serieRef.getName());
                    s.setDefaultPoster(serieRef.getPoster());
                    s.setDefaultFanart(serieRef.getFanart());
                    s.setArchive(serieRef.isArchive());
                    databaseHelper.getSerieDAO().create(s);
                    SynchroService.synchroSerie(context, serieId, serieRef);
                }

            }

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // A series removed remotely is deleted locally through Tools.deleteSerie.
            Long serieId = Long.parseLong(dataSnapshot.getKey());
            Tools.deleteSerie(databaseHelper, serieId);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e("FIREBASE_HELPER", "Listener error", databaseError.toException());
        }
    };


    private ChildEventListener episodesChildListener = new ChildEventListener() {

        // Only episodes already stored locally are touched, and only when the watched flag
        // differs. A remote true against a local false updates the flag and the date, while equal
        // flags leave even a different watch date unchanged.
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            Long episodeId = Long.parseLong(dataSnapshot.getKey());

            Episode e = databaseHelper.getEpisodeDAO().get(episodeId);
            EpisodeRef episodeRef = dataSnapshot.getValue(EpisodeRef.class);

            if (e != null && e.isWatched() != episodeRef.isWatched()) {
                e.setWatched(episodeRef.isWatched());

                if (episodeRef.getWatchDate()!=null)
                    e.setWatchDate(new Date(episodeRef.getWatchDate()));
                else
                   e.setWatchDate(null);

                databaseHelper.getEpisodeDAO().update(e);
                // The server stamp is written only after a local update, which is unlike the
                // series listener.
                dataSnapshot.getRef().child(LAST_READ).setValue(ServerValue.TIMESTAMP);
                Uri uri = Uri.parse(SerieContentProvider.CONTENT_URI + "/" + e.getSerieId());
                //noinspection ConstantConditions
                context.getContentResolver().notifyChange(uri, null, false);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            Long episodeId = Long.parseLong(dataSnapshot.getKey());

            Episode e = databaseHelper.getEpisodeDAO().get(episodeId);
            EpisodeRef episodeRef = dataSnapshot.getValue(EpisodeRef.class);

            if (e != null && e.isWatched() != episodeRef.isWatched()) {
                e.setWatched(episodeRef.isWatched());
                if (episodeRef.getWatchDate()!=null)
                    e.setWatchDate(new Date(episodeRef.getWatchDate()));
                else
                    e.setWatchDate(null);

                databaseHelper.getEpisodeDAO().update(e);
                Uri uri = Uri.parse(SerieContentProvider.CONTENT_URI + "/" + e.getSerieId());
                //noinspection ConstantConditions
                context.getContentResolver().notifyChange(uri, null, false);
            }
        }

        // A removed remote entry counts as unwatched: a locally watched episode is set to false
        // and its watch date is cleared.
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Long episodeId = Long.parseLong(dataSnapshot.getKey());

            Episode e = databaseHelper.getEpisodeDAO().get(episodeId);

            if (e != null && e.isWatched()) {
                e.setWatched(false);
                e.setWatchDate(null);
                databaseHelper.getEpisodeDAO().update(e);
                Uri uri = Uri.parse(SerieContentProvider.CONTENT_URI + "/" + e.getSerieId());
                //noinspection ConstantConditions
                context.getContentResolver().notifyChange(uri, null, false);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e("FIREBASE_HELPER", "Listener error", databaseError.toException());
        }
    };

}
