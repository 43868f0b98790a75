/*
 * Stores Serie objects in the serie table and reads them back, through a caller-supplied
 * SQLiteOpenHelper. Cursor columns are read by name with accessor helpers inherited from
 * AbstractDAO. The static methods create, migrate and drop the table. The instance methods cover
 * single-row access, whole-table and filtered lists, a watch-list join with the episode table, and
 * a lookup of notification timing. Every write goes through getValues, and every row is rebuilt by
 * get(Cursor). Methods that return lists close their cursors, except getAllCursor, which hands its
 * cursor to the caller.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import com.drasavik.drasavik.model.db.Serie;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class SerieDAO extends AbstractDAO {

	public static String TABLE_NAME = "serie";
	public static String ID = "id";
	public static String TVDB_ID = "tvdbId";
	public static String DISPLAY_NAME = "displayName";
	public static String NAME = "name";
	public static String ORIGINAL_NAME = "originalName";
	public static String SYNCHRONIZING = "synchronizing";
	public static String LAST_UPDATE = "lastUpdate";
	public static String OVERVIEW = "overview";
	public static String LANGUAGE = "language";
	public static String DEFAULT_FANART = "defaultFanart";
	public static String DEFAULT_POSTER = "defaultPoster";

	public static String AIRS_DAY_OF_WEEK = "airsDayOfWeek";
	public static String AIRS_TIME = "airsTime";
	public static String EPISODE_COUNT = "episodeCount";
	public static String FIRST_AIRED = "firstAired";
	public static String GENRES = "genres";
	public static String IMDBID = "imdbid";
	public static String NETWORK = "network";
	public static String RATING = "rating";
	public static String RATING_COUNT = "ratingCount";
	public static String RUNTIME = "runtime";
	public static String STATUS = "status";

	public static String NB_SEASONS = "nbSeasons";
	public static String NB_EPISODES = "nbEpisodes";

	public static String ARCHIVE = "archive";
	public static String ASK_FOR_PREVIOUS = "askForPrevious";
	public static String NOTIFICATION_OFFSET = "notificationOffset";
	public static String NEED_UPDATE = "needUpdate";
	public static String VIDEO = "video";
	public static String IN_ERROR = "inError";
	public static String NOTIFICATION_TIME = "notificationTime";

	/**
	 * createTable gives each column its type by position in this array, so a new column must be
	 * added at the same index in both places.
	 */
	public static String COLUMNS[] = {	ID, TVDB_ID, DISPLAY_NAME, NAME,
		ORIGINAL_NAME, SYNCHRONIZING,
		LAST_UPDATE, OVERVIEW, LANGUAGE,
		DEFAULT_FANART, DEFAULT_POSTER,
		AIRS_DAY_OF_WEEK, AIRS_TIME, EPISODE_COUNT, FIRST_AIRED,
		GENRES, IMDBID, NETWORK, RATING, RATING_COUNT, RUNTIME, STATUS,
		NB_SEASONS, NB_EPISODES, ARCHIVE, ASK_FOR_PREVIOUS, NOTIFICATION_OFFSET, NEED_UPDATE, VIDEO, IN_ERROR, NOTIFICATION_TIME};

	final SQLiteOpenHelper helper;

	public SerieDAO(SQLiteOpenHelper helper){
		this.helper = helper;
	}

	public static void createTable(SQLiteDatabase db){
		String[] columns = COLUMNS;
		String createTableStr =	"CREATE TABLE " + TABLE_NAME
				+ " ("
				+ columns[0] + " INTEGER PRIMARY KEY, "
				+ columns[1] + " TEXT, "
				+ columns[2] + " TEXT, "
				+ columns[3] + " TEXT, "
				+ columns[4] + " TEXT, "
				+ columns[5] + " INTEGER, "
				+ columns[6] + " INTEGER, "
				+ columns[7] + " TEXT, "
				+ columns[8] + " TEXT, "
				+ columns[9] + " TEXT, "
				+ columns[10] + " TEXT, "
				+ columns[11] + " TEXT, "
				+ columns[12] + " INTEGER, "
				+ columns[13] + " INTEGER, "
				+ columns[14] + " INTEGER, "
				+ columns[15] + " TEXT, "
				+ columns[16] + " TEXT, "
				+ columns[17] + " TEXT, "
				+ columns[18] + " REAL, "
				+ columns[19] + " INTEGER, "
				+ columns[20] + " INTEGER, "
				+ columns[21] + " TEXT, "
				+ columns[22] + " INTEGER, "
				+ columns[23] + " INTEGER, "
				+ columns[24] + " INTEGER, "
				+ columns[25] + " INTEGER, "
				+ columns[26] + " INTEGER, "
				+ columns[27] + " INTEGER, "
				+ columns[28] + " TEXT, "
				+ columns[29] + " INTEGER, "
				+ columns[30] + " INTEGER)";
		db.execSQL(createTableStr);
	}

	/**
	 * A database whose oldVersion is below 10 gets the notificationTime column, with existing rows
	 * set to 0. With an oldVersion of 9 the ALTER runs. With 10 or higher, nothing changes.
	 */
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 10){
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + NOTIFICATION_TIME + " INTEGER DEFAULT 0");
		}
	}


	public static void deleteTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}


	/**
	 * Every column is written, including nulls, so an update replaces the whole row. Booleans are
	 * stored as 1 or 0, and the three Date fields are stored as epoch milliseconds. A null id is
	 * put as well, and on insert SQLite then assigns the INTEGER PRIMARY KEY.
	 */
	private ContentValues getValues(Serie serie){
		ContentValues values = new ContentValues();
		values.put(ID, serie.getId());
		values.put(TVDB_ID, serie.getTvdbId());
		values.put(DISPLAY_NAME, serie.getDisplayName());
		values.put(NAME, serie.getName());
		values.put(ORIGINAL_NAME, serie.getOriginalName());
		values.put(SYNCHRONIZING, serie.isSynchronizing()?1:0);
		if (serie.getLastUpdate() != null){
			values.put(LAST_UPDATE, serie.getLastUpdate().getTime());
		} else {
			// The cast picks the String overload of put so that a SQL NULL is stored. A bare null
			// would be ambiguous between the overloads.
			values.put(LAST_UPDATE, (String)null);
		}
		values.put(OVERVIEW, serie.getOverview());
		values.put(LANGUAGE, serie.getLanguage());
		values.put(DEFAULT_FANART, serie.getDefaultFanart());
		values.put(DEFAULT_POSTER, serie.getDefaultPoster());
		values.put(AIRS_DAY_OF_WEEK, serie.getAirsDayOfWeek());
		if (serie.getAirsTime() != null){
			values.put(AIRS_TIME, serie.getAirsTime().getTime());
		} else {
			values.put(AIRS_TIME, (String)null);
		}
		values.put(EPISODE_COUNT, serie.getEpisodeCount());
		if (serie.getFirstAired() != null){
			values.put(FIRST_AIRED, serie.getFirstAired().getTime());
		} else {
			values.put(FIRST_AIRED, (String)null);
		}
		values.put(GENRES, serie.getGenres());
		values.put(IMDBID, serie.getImdbid());
		values.put(NETWORK, serie.getNetwork());
		values.put(RATING, serie.getRating());
		values.put(RATING_COUNT, serie.getRatingCount());
		values.put(RUNTIME, serie.getRuntime());
		values.put(STATUS, serie.getStatus());
		values.put(NB_SEASONS, serie.getNbSeasons());
		values.put(NB_EPISODES, serie.getNbEpisodes());
		values.put(ARCHIVE, serie.isArchive()?1:0);
		values.put(ASK_FOR_PREVIOUS, serie.isAskForPrevious()?1:0);
		values.put(NOTIFICATION_OFFSET, serie.getNotificationOffset());
		values.put(NEED_UPDATE, serie.isNeedUpdate()?1:0);
		values.put(VIDEO, serie.getVideo());
		values.put(IN_ERROR, serie.isInError()?1:0);
		values.put(NOTIFICATION_TIME, serie.getNotificationTime());
		return values;
	}

	public Serie get(Cursor c) {
		Serie serie = new Serie();
		serie.setId(getLong(c, ID));
		serie.setTvdbId(getString(c, TVDB_ID));
		serie.setDisplayName(getString(c, DISPLAY_NAME));
		serie.setName(getString(c, NAME));
		serie.setOriginalName(getString(c, ORIGINAL_NAME));
		serie.setSynchronizing(getBoolean(c, SYNCHRONIZING));
		serie.setLastUpdate(getDate(c, LAST_UPDATE));
		serie.setOverview(getString(c, OVERVIEW));
		serie.setLanguage(getString(c, LANGUAGE));
		serie.setDefaultFanart(getString(c, DEFAULT_FANART));
		serie.setDefaultPoster(getString(c, DEFAULT_POSTER));
		serie.setAirsDayOfWeek(getString(c, AIRS_DAY_OF_WEEK));
		serie.setAirsTime(getDate(c, AIRS_TIME));
		serie.setEpisodeCount(getInt(c, EPISODE_COUNT));
		serie.setFirstAired(getDate(c, FIRST_AIRED));
		serie.setGenres(getString(c, GENRES));
		serie.setImdbid(getString(c, IMDBID));
		serie.setNetwork(getString(c, NETWORK));
		serie.setRating(getDouble(c, RATING));
		serie.setRatingCount(getInt(c, RATING_COUNT));
		serie.setRuntime(getInt(c, RUNTIME));
		serie.setStatus(getString(c, STATUS));
		serie.setNbSeasons(getInt(c, NB_SEASONS));
		serie.setNbEpisodes(getInt(c, NB_EPISODES));
		// These flags are read as integers, and any non-zero value counts as true. This matches
		// the 1/0 encoding used by getValues.
		serie.setArchive(getInt(c, ARCHIVE)!=0);
		serie.setAskForPrevious(getInt(c, ASK_FOR_PREVIOUS)!=0);
		Integer notificationOffset = getInt(c, NOTIFICATION_OFFSET);
		// A notificationOffset that comes back null is stored as 0.
		serie.setNotificationOffset(notificationOffset==null?0:notificationOffset);
		serie.setNeedUpdate(getInt(c, NEED_UPDATE)!=0);
		serie.setVideo(getString(c, VIDEO));
		serie.setInError(getBoolean(c, IN_ERROR));
		serie.setNotificationTime(getInt(c, NOTIFICATION_TIME));
		return serie;
	}

	public Serie get(long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selectQuery = 	"SELECT  * FROM "
				+ TABLE_NAME
				+ " WHERE "
				+ ID
				+ " = "
				+ id;
		Cursor c = db.rawQuery(selectQuery, null);
		Serie serie = null;
		// When no row has that id, the method returns null.
		if (c.moveToFirst()){
			serie = get(c);
		}

		c.close();
		return serie;
	}

	public List<Serie> getAll() {
		SQLiteDatabase db = helper.getReadableDatabase();

		List<Serie> series = new ArrayList<Serie>();

		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

		while (c.moveToNext()) {
			series.add(get(c));
		}
		c.close();
		return series;
	}

	/**
	 * Return all serie in error.
	 * @return A list of serie in error.
	 */
	public List<Serie> inError() {
		SQLiteDatabase db = helper.getReadableDatabase();

		List<Serie> series = new ArrayList<Serie>();

		// Rows count as in error only when their inError column equals 1, which is what getValues
		// writes for true.
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME
				+ " WHERE " + IN_ERROR + " = ?",
				new String[]{"1"});

		while (c.moveToNext()) {
			series.add(get(c));
		}
		c.close();
		return series;
	}

	/**
	 * The caller owns the returned cursor and must close it. count() does this.
	 */
	public Cursor getAllCursor() {
		SQLiteDatabase db = helper.getReadableDatabase();

		return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
	}

	/**
	 * An update happens only when the id is set and the row exists. Otherwise the serie is
	 * inserted, and it keeps a non-null id because getValues includes it.
	 */
	public Serie createOrUpdate(Serie serie) {
		if(serie.getId() != null && exist(serie.getId())) {
			update(serie);
		} else {
			serie = create(serie);
		}
		return serie;
	}

	public int count(){
		Cursor c = getAllCursor();
		int res = c.getCount();
		c.close();
		return res;
	}

	public boolean exist(Long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selectQuery = 	"SELECT  * FROM "
				+ TABLE_NAME
				+ " WHERE "
				+ ID
				+ " = ?";
		Cursor c = db.rawQuery(selectQuery, new String[]{id.toString()});
		int res = c.getCount();
		c.close();
		return res != 0;
	}

	public Serie create(Serie serie) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = getValues(serie);
		// The new row id, or -1 if the insert fails, is written back into the passed Serie.
		long id = db.insert(TABLE_NAME, null, values);
		serie.setId(id);
		return serie;
	}

	public void update(Serie serie) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = getValues(serie);
		db.update(
				TABLE_NAME,
				values,
				ID + " = ?",
				new String[]{String.valueOf(serie.getId())}
		);
	}

	public void delete(long id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(
				TABLE_NAME,
				ID + " = ?",
				new String[] { String.valueOf(id) }
		);

	}

	/**
	 * Drains the cursor from its current position and closes it, so callers must not use the
	 * cursor afterward.
	 */
	private List<Serie> getList(Cursor c) {
		List<Serie> res = new ArrayList<Serie>();
		while (c.moveToNext()) {
			res.add(get(c));
		}
		c.close();
		return res;
	}

	public List<Serie> getUnarchive() {
		// Selects the series whose archive flag is 0, meaning every series not marked as archived.
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + ARCHIVE + " = 0";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		return getList(c);
	}

	public List<Serie> getWatchList() {
		// The join yields one row per matching episode. DISTINCT collapses those into one row per
		// series, since every selected column comes from s. A series qualifies when it is not
		// archived and has at least one unwatched episode whose firstAired is earlier than the
		// time bound below.
		String sql = "SELECT distinct(s." + ID + "), s.* FROM " + TABLE_NAME + " s, " + EpisodeDAO.TABLE_NAME + " e " +
				"WHERE e." + EpisodeDAO.SERIE_ID + " = s." + ID + " " +
				"AND e." + EpisodeDAO.WATCHED + " = 0 " +
				"AND e." + EpisodeDAO.FIRST_AIRED + " < ? " +
				"AND s." + ARCHIVE + " = 0";
		SQLiteDatabase db = helper.getReadableDatabase();
		// The bound is the current time in epoch milliseconds.
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(new Date().getTime())});
		return getList(c);
	}

	public List<Serie> getAllOrdered() {
		// Orders by the name column, not by displayName.
		String sql = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + NAME;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		return getList(c);
	}

	/**
	 * Returns the series' air time as a Calendar, or null when none is stored, paired with its
	 * notificationTime. Any exception while querying or reading is logged, the cursor is closed if
	 * it was opened, and the result is (null, 0).
	 */
	public Pair<Calendar, Integer> getNotificationTimes(final Long serieId) {
		String sql = "SELECT " + AIRS_TIME + ", " + NOTIFICATION_TIME + " FROM " + TABLE_NAME + " s " +
				"WHERE s." + ID + " = ?";
		SQLiteDatabase db = helper.getReadableDatabase();
		Pair<Calendar, Integer> pair;
		Cursor c = null;
		try {
			c = db.rawQuery(sql, new String[]{serieId.toString()});
			c.moveToFirst();
			Calendar airsTime = null;
			Date time = getDate(c, AIRS_TIME);
			if (time != null){
				airsTime = new GregorianCalendar();
				airsTime.setTime(time);
			}
			Integer notificationTime = getInt(c, NOTIFICATION_TIME);
			// The cursor is closed on the success path here, and in the catch block on failure.
			// There is no finally block.
			c.close();
			pair = new Pair<Calendar, Integer>(airsTime, notificationTime);
		} catch (Exception e) {
			Log.e("SQL ERROR", "Error", e);
			if (c != null) {
				c.close();
			}
			pair = new Pair<Calendar, Integer>(null, 0);
		}
		return pair;
	}
}
