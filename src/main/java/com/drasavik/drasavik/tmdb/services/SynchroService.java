/*
 * Brings the local database in line with the signed-in user's Firebase data, handling the intents
 * queued by its two static entry points. A full sync reads every series under the user's node and
 * upserts each one locally. It then runs the per-series step, which refreshes the series through
 * TmdbCallService, reads its episode nodes from Firebase, copies watched state onto local episodes
 * and reschedules notifications. Firebase callbacks arrive asynchronously, so each read is wrapped
 * in AwaitValueListener, and the handling thread blocks on a shared lock until the callback flags
 * completion. Preferences record progress: IS_SYNCHRONIZING and needSynchro during a full sync,
 * LAST_SYNCHRO at its end, and SERIE_FAILED for series that threw.
 */
package com.drasavik.drasavik.tmdb.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.drasavik.drasavik.Constants;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.firebase.EpisodeRef;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.model.firebase.SerieRef;
import com.drasavik.drasavik.model.provider.SerieContentProvider;
import com.drasavik.drasavik.utils.NotificationUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SynchroService extends TmdbService {

    private static final String TAG = SynchroService.class.getName();

    private static final String ACTION_SYNCHRO = "com.drasavik.drasavik.tmdb.services.action.START_SYNCHRO";
    private static final String ACTION_ADD_SERIE = "com.drasavik.drasavik.tmdb.services.action.ADD_SERIE";

    private static final String EXTRA_SERIE = "com.drasavik.drasavik.tmdb.extra.SERIE";
    private static final String EXTRA_SERIE_REF = "com.drasavik.drasavik.tmdb.extra.SERIE_REF";

    /**
     * Static flag that is true from the moment a full sync is queued until handleActionSynchro
     * ends. startSynchro skips queuing a full sync while it is set.
     */
    private static volatile boolean synchroRunning = false;

    private TmdbCallService tmdbCallService;

    public SynchroService() {
        super("SynchroService");
    }

    /**
     * The flag is raised here, before the intent is queued, so calls made before the worker starts
     * queue no second full sync; handleActionSynchro's finally lowers it.
     */
    public static void startSynchro(Context context) {
        if(!synchroRunning) {
            synchroRunning = true;
            Intent intent = new Intent(context, SynchroService.class);
            intent.setAction(ACTION_SYNCHRO);
            context.startService(intent);
        }
    }

    /**
     * Queues a single-series sync; the SerieRef travels as a Serializable extra and is read back
     * with getSerializableExtra in onHandleIntent.
     */
    public static void synchroSerie(Context context, Long serieId, SerieRef serie) {
        Intent intent = new Intent(context, SynchroService.class);
        intent.setAction(ACTION_ADD_SERIE);
        intent.putExtra(EXTRA_SERIE, serieId);
        intent.putExtra(EXTRA_SERIE_REF, serie);
        context.startService(intent);
    }

    /**
     * Dispatches on the intent action; a null intent or any other action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SYNCHRO.equals(action)) {
                handleActionSynchro();
            } else if (ACTION_ADD_SERIE.equals(action)) {
                final Long serieId = intent.getLongExtra(EXTRA_SERIE, 0);
                final SerieRef serie = (SerieRef) intent.getSerializableExtra(EXTRA_SERIE_REF);
                // Unlike in the full sync, a failure here is only logged and is not added to
                // SERIE_FAILED.
                try {
                    handleSerie(serieId, serie);
                } catch (Exception e) {
                    Log.e(TAG, "Error synchronyzing serie", e);
                }
            }
        }
    }

    /**
     * Refreshes one series from TMDb, keeps the archive flag from the Firebase SerieRef, then
     * merges watched state from Firebase into the local episodes. Any exception, including a
     * cancelled Firebase read, propagates to the caller.
     */
    private void handleSerie(Long serieId, SerieRef serie) throws Exception {
        FirebaseHelper.suspend();
        DatabaseHelper helper = DatabaseHelper.getHelper(this);
        // Firebase is resumed and the helper released whatever happens to this serie.
        try {
            // Lock shared with AwaitValueListener: the callback notifies on it and this thread
            // waits on it.
            final Object sync = new Object();

            getCallService().handleSerie(serieId);
            Serie userSerie = helper.getSerieDAO().get(serieId);
            userSerie.setArchive(serie.isArchive());
            helper.getSerieDAO().update(userSerie);

            final List<Episode> episodes = helper.getEpisodeDAO().getBySerie(serieId);
            final List<EpisodeRef> episodesRef = new ArrayList<>();

            DatabaseReference episodeNodes = FirebaseHelper.getHelper().getEpisodesNode();

            // Collects every matching child as an EpisodeRef whose uid is the node key, which is
            // later parsed as the local episode id.
            final AwaitValueListener valueListener = new AwaitValueListener(sync, new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        EpisodeRef episodeRef = data.getValue(EpisodeRef.class);
                        episodeRef.setUid(data.getKey());
                        episodesRef.add(episodeRef);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            episodeNodes.orderByChild("serieId").equalTo(serieId).addListenerForSingleValueEvent(valueListener);

            synchronized (sync) {
                try {
                    // The flag is tested under the same lock the callback takes, so a callback
                    // that fires before wait() is not missed, and the loop also absorbs spurious
                    // wakeups.
                    while (!valueListener.getDataFetched()) {
                        sync.wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "wait exception", e);
                }
                valueListener.throwIfCancelled();

                // Each local episode is matched to the first EpisodeRef whose parsed uid equals
                // its id, so uid "1234" updates episode 1234; episodes with no match are left
                // untouched.
                for (Episode episode : episodes) {
                    for (EpisodeRef episodeRef : episodesRef) {
                        if (episode.getId() == Long.parseLong(episodeRef.getUid())) {
                            episode.setWatched(episodeRef.isWatched());
                            // The stored watch date is a millisecond timestamp passed to
                            // Date(long); a null clears the local date.
                            if (episodeRef.getWatchDate() != null)
                                episode.setWatchDate(new Date(episodeRef.getWatchDate()));
                            else
                                episode.setWatchDate(null);

                            // A watched episode is flagged as notified; unwatching does not clear
                            // the flag.
                            if(episode.isWatched()) {
                                episode.setNotified(true);
                            }

                            helper.getEpisodeDAO().update(episode);
                            int notificationOffset = 0;
                            if(userSerie.getNotificationOffset() != null) {
                                notificationOffset = userSerie.getNotificationOffset();
                            }
                            NotificationUtils.notify(this, episode, notificationOffset, true);
                            break;
                        }
                    }
                }
                // Observers of this serie's content URI (CONTENT_URI/serieId) are told to reload.
                Uri uri = Uri.parse(SerieContentProvider.CONTENT_URI + "/" + serieId);
                getContentResolver().notifyChange(uri, null, false);
            }
        } finally {
            helper.close();
            FirebaseHelper.restore(this);
        }
    }

    /**
     * Runs the full sync. Without a signed-in user nothing is read, but both running flags are
     * still reset in finally.
     */
    private void handleActionSynchro() {
        SynchroService.synchroRunning = true;
        Tools.setPrefValue(this, Constants.IS_SYNCHRONIZING, true);
        try {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                // needSynchro is cleared only after every series has been processed, so any
                // exception thrown before then leaves it true.
                Tools.setPrefValue(this, "needSynchro", true);
                DatabaseReference watchReference = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).child("series");
                final Object sync = new Object();
                final List<SerieRef> series = new ArrayList<>();

                final AwaitValueListener valueListener = new AwaitValueListener(sync, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            SerieRef serieRef = data.getValue(SerieRef.class);
                            serieRef.setUid(data.getKey());
                            series.add(serieRef);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                watchReference.addListenerForSingleValueEvent(valueListener);

                synchronized (sync) {
                    try {
                        while (!valueListener.getDataFetched()) {
                            sync.wait();
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "wait exception", e);
                    }
                    // A cancelled read fails the sync, which then stays needed.
                    valueListener.throwIfCancelled();

                    DatabaseHelper helper = DatabaseHelper.getHelper(this);

                    // Every series is written locally before any per-series fetch, using the name,
                    // artwork and archive flag from Firebase and setting lastUpdate to now.
                    for (SerieRef serieRef : series) {
                        Long serieId = Long.parseLong(serieRef.getUid());
                        Serie serie = helper.getSerieDAO().get(serieId);
                        // A series not yet stored gets a new row; setId followed by createOrUpdate
                        // inserts or updates it by that id.
                        if (serie == null) {
                            serie = new Serie();
                        }
                        serie.setName(serieRef.getName());
                        serie.setDefaultPoster(serieRef.getPoster());
                        serie.setDefaultFanart(serieRef.getFanart());
                        serie.setArchive(serieRef.isArchive());
                        serie.setLastUpdate(new Date());
                        serie.setId(serieId);
                        helper.getSerieDAO().createOrUpdate(serie);
                    }

                    // A failing series does not stop the loop; its id is appended to SERIE_FAILED
                    // when it is positive.
                    for(SerieRef serieRef : series) {
                        Long serieId = Long.parseLong(serieRef.getUid());
                        try {
                            handleSerie(serieId, serieRef);
                        } catch (Exception e) {
                            if(serieId > 0) {
                                Tools.addPrefValue(this, Constants.SERIE_FAILED, serieId);
                            }
                        }
                    }

                    // LAST_SYNCHRO is written only once the loop has run over all series.
                    Tools.setPrefValue(this, Constants.LAST_SYNCHRO, new Date());
                    helper.close();
                    Tools.setPrefValue(this, "needSynchro", false);
                    Log.i(TAG, "SYNCHRO FINISED");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Synchro Error", e);
        } finally {
            // The reset runs whether the sync finished, failed or found no user, so startSynchro
            // can queue again.
            SynchroService.synchroRunning = false;
            Tools.setPrefValue(this, Constants.IS_SYNCHRONIZING, false);
        }
    }

    private TmdbCallService getCallService() {
        if (tmdbCallService == null) {
            tmdbCallService = new TmdbCallService(this);
        }
        return tmdbCallService;
    }

    // Delegates to the wrapped listener, then wakes the thread waiting on sync
    private class AwaitValueListener implements ValueEventListener {

        private final Object sync;

        private final ValueEventListener valueEventListener;

        /**
         * Set by either callback and read by the waiting thread through getDataFetched, always
         * inside synchronized(sync), which makes the write visible without volatile.
         */
        private boolean dataFetched = false;

        /**
         * Set when the read was cancelled, so the waiter fails instead of going on with nothing.
         */
        private DatabaseError error;

        AwaitValueListener(Object sync, ValueEventListener valueEventListener) {
            this.sync = sync;
            this.valueEventListener = valueEventListener;
        }

        public boolean getDataFetched() {
            return this.dataFetched;
        }

        /**
         * Turns a stored cancellation into the runtime DatabaseException from toException.
         * handleSerie then throws it to its caller, and a full sync ends up in its outer catch.
         */
        void throwIfCancelled() {
            if (error != null) {
                throw error.toException();
            }
        }

        /**
         * The wrapped callback fills its list before the flag is set, all under the lock, so the
         * waiter never sees the flag with a half-filled list.
         */
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            synchronized (sync) {
                valueEventListener.onDataChange(dataSnapshot);
                this.dataFetched = true;
                sync.notify();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            synchronized (sync) {
                valueEventListener.onCancelled(databaseError);
                // Cancellation also releases the waiter, which then fails on the error.
                this.error = databaseError;
                this.dataFetched = true;
                sync.notify();
            }
        }
    }

}
