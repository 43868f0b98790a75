/*
 * Opens the app's main SQLite database as a process-wide, reference-counted singleton and exposes
 * its tables through lazily built DAOs and a set of convenience queries. Callers get it from
 * getHelper, which raises a usage counter, and balance each call with close. Only the close that
 * brings the counter to zero closes the database and drops the singleton and its DAOs. Creating
 * and upgrading the schema is handed to each DAO's static createTable, updateTable or deleteTable.
 * Most query methods forward to EpisodeDAO or SerieDAO, while getWatchList and getWatchSerie
 * combine both into WatchSerie results.
 */
package com.drasavik.drasavik.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.WatchSerie;
import com.drasavik.drasavik.model.db.dao.ActorDAO;
import com.drasavik.drasavik.model.db.dao.BannerDAO;
import com.drasavik.drasavik.model.db.dao.EpisodeDAO;
import com.drasavik.drasavik.model.db.dao.GenreDAO;
import com.drasavik.drasavik.model.db.dao.SeasonDAO;
import com.drasavik.drasavik.model.db.dao.SerieDAO;
import com.drasavik.drasavik.model.db.dao.TmdbConfigDAO;
import com.drasavik.drasavik.model.db.dao.TrendDAO;
import com.drasavik.drasavik.model.db.dao.UserDAO;
import com.drasavik.drasavik.tmdb.models.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	/**
	 * A different file from OldDatabaseHelper's drasavik.db, so both can exist side by side.
	 */
	private static final String DATABASE_NAME = "drasavik2.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version and this one.
	 */
	private static final int DATABASE_VERSION = 11;

	/**
	 * Shared instance, set back to null by the final close.
	 */
	private static DatabaseHelper helper = null;
	/**
	 * Number of getHelper calls that close has not yet matched.
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);
	/**
	 * Static, so a loaded config outlives the helper instance; close does not reset it.
	 */
	private static TmdbConfig config = null;


	/**
	 * Synchronized on the class, the same lock close takes, so creating the instance and counting
	 * it happen together. Every call adds one to the counter, even when it returns the existing
	 * instance.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}
	
	/**
	 * Only names the file and version. SQLiteOpenHelper opens the database when it is first
	 * accessed.
	 */
	public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	/**
	 * Runs for a new database file and creates all nine tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		ActorDAO.createTable(db);
		BannerDAO.createTable(db);
		EpisodeDAO.createTable(db);
		GenreDAO.createTable(db);
		SeasonDAO.createTable(db);
		SerieDAO.createTable(db);
		TmdbConfigDAO.createTable(db);
		UserDAO.createTable(db);
		TrendDAO.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With DATABASE_VERSION at 11, newVersion is 11, so upgrades take this branch and pass
		// both versions to each DAO, which handles its own table's migration.
		if (newVersion > 9) {
			ActorDAO.updateTable(db, oldVersion, newVersion);
			BannerDAO.updateTable(db, oldVersion, newVersion);
			EpisodeDAO.updateTable(db, oldVersion, newVersion);
			GenreDAO.updateTable(db, oldVersion, newVersion);
			SeasonDAO.updateTable(db, oldVersion, newVersion);
			SerieDAO.updateTable(db, oldVersion, newVersion);
			TmdbConfigDAO.updateTable(db, oldVersion, newVersion);
			UserDAO.updateTable(db, oldVersion, newVersion);
			TrendDAO.updateTable(db, oldVersion, newVersion);
		} else {
			// For targets up to version 9, an old version below 9 gains the isWaiting column on
			// the trend table, and existing rows read it as 0.
			if (oldVersion < 9) {
				db.execSQL("ALTER TABLE " + TrendDAO.TABLE_NAME + " ADD COLUMN isWaiting INTEGER DEFAULT 0");
			} else if (oldVersion < 8) {
				db.execSQL("ALTER TABLE " + SerieDAO.TABLE_NAME + " ADD COLUMN " + SerieDAO.IN_ERROR + " INTEGER");
			} else {
				// Otherwise every table is dropped and onCreate rebuilds them empty, so the stored
				// rows are lost.
				ActorDAO.deleteTable(db);
				BannerDAO.deleteTable(db);
				EpisodeDAO.deleteTable(db);
				GenreDAO.deleteTable(db);
				SeasonDAO.deleteTable(db);
				SerieDAO.deleteTable(db);
				TmdbConfigDAO.deleteTable(db);
				UserDAO.deleteTable(db);
				TrendDAO.deleteTable(db);
				onCreate(db);
			}
		}
	}
	
	@Override
	public void close() {
		// The database is closed only when the last holder releases it. The singleton and the
		// cached DAOs are then dropped, so the next getHelper builds fresh ones. getHelper takes
		// the same lock, so it never hands out a helper being closed.
		synchronized (DatabaseHelper.class) {
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				helper = null;

				actorDAO = null;
				bannerDAO = null;
				episodeDAO = null;
				genreDAO = null;
				seasonDAO = null;
				serieDAO = null;
				tmdbConfigDAO = null;
				userDAO = null;
				trendDAO = null;
			}
		}
	}

	/**
	 * Per-instance DAO cache. Each getter builds its DAO with this helper on first use, and the
	 * final close clears them all.
	 */
	private ActorDAO actorDAO = null;
	private BannerDAO bannerDAO = null;
	private EpisodeDAO episodeDAO = null;
	private GenreDAO genreDAO = null;
	private SeasonDAO seasonDAO = null;
	private SerieDAO serieDAO = null;
	private TmdbConfigDAO tmdbConfigDAO = null;
	private UserDAO userDAO = null;
	private TrendDAO trendDAO = null;

	public ActorDAO getActorDAO() {
		if (actorDAO == null) {
			actorDAO = new ActorDAO(this);
		}
		return actorDAO;
	}

	public BannerDAO getBannerDAO() {
		if (bannerDAO == null) {
			bannerDAO = new BannerDAO(this);
		}
		return bannerDAO;
	}

	public EpisodeDAO getEpisodeDAO() {
		if (episodeDAO == null) {
			episodeDAO = new EpisodeDAO(this);
		}
		return episodeDAO;
	}

	public GenreDAO getGenreDAO() {
		if (genreDAO == null) {
			genreDAO = new GenreDAO(this);
		}
		return genreDAO;
	}

	public SeasonDAO getSeasonDAO() {
		if (seasonDAO == null) {
			seasonDAO = new SeasonDAO(this);
		}
		return seasonDAO;
	}

	public SerieDAO getSerieDAO() {
		if (serieDAO == null) {
			serieDAO = new SerieDAO(this);
		}
		return serieDAO;
	}

	public TmdbConfigDAO getTmdbConfigDAO() {
		if (tmdbConfigDAO == null) {
			tmdbConfigDAO = new TmdbConfigDAO(this);
		}
		return tmdbConfigDAO;
	}

	public UserDAO getUserDAO() {
		if (userDAO == null) {
			userDAO = new UserDAO(this);
		}
		return userDAO;
	}

	public TrendDAO getTrendDAO() {
		if (trendDAO == null) {
			trendDAO = new TrendDAO(this);
		}
		return trendDAO;
	}

	public List<Episode> comming() {
		return getEpisodeDAO().getComming();
	}

	public List<Episode> getUnwatchEpisode(Long serieId) {
		return getEpisodeDAO().getUnwatchEpisode(serieId);
	}

	/**
	 * Same as getNextEpisode(serieId, false).
	 */
	public Episode getNextEpisode(Long serieId) {
		return getNextEpisode(serieId, false);
	}

	public Episode getNextEpisode(Long serieId, boolean nullFirstAired) {
		return getEpisodeDAO().getNextEpisode(serieId, nullFirstAired);
	}

	public List<Episode> getAllNextEpisode(Long serieId, boolean nullFirstAired) {
		return getEpisodeDAO().getAllNextEpisode(serieId, nullFirstAired);
	}

	/**
	 * True when EpisodeDAO counts at least one announced episode for the series.
	 */
	public boolean hasAnnounceEpisode(Long serieId) {
		return getEpisodeDAO().countAnnounceEpisode(serieId) != 0;
	}

	public List<Serie> getUnArchiveSerie() {
		return getSerieDAO().getUnarchive();
	}

	public List<Episode> getUnNotifiedEpisode() {
		return getEpisodeDAO().getUnNotifiedEpisode();
	}

	/**
	 * Builds a WatchSerie for each series that SerieDAO puts on the watch list, then sorts the
	 * result with Tools.sortWatchList before returning it.
	 */
	public List<WatchSerie> getWatchList() {
		List<Serie> series = getSerieDAO().getWatchList();
		List<WatchSerie> watchSeries = new ArrayList<WatchSerie>();
		for (Serie serie : series) {
			WatchSerie ws = getWatchSerie(serie);
			if (ws != null) {
				watchSeries.add(ws);
			}
		}
		Tools.sortWatchList(watchSeries);
		return watchSeries;
	}

	/**
	 * Loads the series by id, then builds its WatchSerie with the overload below.
	 */
	public WatchSerie getWatchSerie(Long serieId) {
		Serie serie = getSerieDAO().get(serieId);
		return getWatchSerie(serie);
	}

	/**
	 * Asks EpisodeDAO for the series' episode to watch, paired with a count, and packs the episode
	 * (first), the count (second) and the series into a new WatchSerie. The series' id is read, so
	 * serie must be non-null.
	 */
	public WatchSerie getWatchSerie(Serie serie) {
		Pair<Episode, Integer> p = getEpisodeDAO().getEpisodeToWatch(serie.getId());
		WatchSerie s = new WatchSerie();
		s.setCount(p.second);
		s.setEpisode(p.first);
		s.setSerie(serie);
		return s;
	}

	public int countEpisodeToWatch(Long serieId) {
		return getEpisodeDAO().countEpisodeToWatch(serieId);
	}

	public List<Serie> getAllOrdered() throws Exception {
		return getSerieDAO().getAllOrdered();
	}

	/**
	 * Turns a search result into a new Serie and stores it through SerieDAO.create. The result's
	 * name fills both name and displayName, and askForPrevious is set to true. The returned object
	 * is the same one passed to create.
	 */
	public Serie copySearchSerie(SearchResponse.SearchResult searchSerie) {
		Serie serie = new Serie();
		serie.setId(searchSerie.getId());
		serie.setDefaultFanart(searchSerie.getBackdrop_path());
		serie.setDefaultPoster(searchSerie.getPoster_path());
		serie.setOverview(searchSerie.getOverview());
		serie.setRating(searchSerie.getVote_average());
		serie.setRatingCount(searchSerie.getVote_count());
		serie.setGenres(searchSerie.getGenres());
		serie.setName(searchSerie.getName());
		serie.setDisplayName(searchSerie.getName());
		serie.setAskForPrevious(true);
		getSerieDAO().create(serie);
		return serie;
	}

	/**
	 * Reads the first TmdbConfig row once and keeps it in the static field, so later calls skip
	 * the query. If that read returns null, the next call queries again.
	 */
	public TmdbConfig getConfig() {
		if (config == null) {
			config = getTmdbConfigDAO().getFirst();
		}
		return config;
	}

	public List<Genre> getGenreFromIds(List<Integer> ids) {
		return getGenreDAO().getFromIds(ids);
	}

	public List<Episode> getUnNotifiedEpisode(Long serieId) {
		return getEpisodeDAO().getUnNotifiedEpisode(serieId);
	}
}
