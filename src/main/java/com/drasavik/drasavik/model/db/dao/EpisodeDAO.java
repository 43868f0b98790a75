/*
 * Maps Episode objects to and from the SQLite episode table and runs the episode queries the app
 * needs. Writes go through getValues, which turns an Episode into ContentValues. Reads go through
 * get(Cursor), which rebuilds an Episode from the current cursor row using the column readers
 * inherited from AbstractDAO. Each query method opens a database from the shared SQLiteOpenHelper
 * and runs SQL built from the column-name constants. It then either hands the open Cursor to the
 * caller or turns it into a list with getList, which closes it. The static createTable,
 * updateTable and deleteTable take the database directly, so they can run while the helper creates
 * or upgrades it.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.drasavik.drasavik.model.db.Episode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpisodeDAO extends AbstractDAO {

    /**
     * Column names used to build every SQL string in this class. FIRST_AIRED and WATCH_DATE hold
     * epoch milliseconds, and EP_IMG_FLAG, WATCHED and NOTIFIED hold 0 or 1.
     */
    public static String
            TABLE_NAME = "episode",
            ID = "id",
            NAME = "name",
            FULL_NAME = "fullName",
            FIRST_AIRED = "firstAired",
            IMAGE = "image",
            EPISODE_NUMBER = "episodeNumber",
            SEASON_NUMBER = "seasonNumber",
            OVERVIEW = "overview",
            ABSOLUTE_NUMBER = "absoluteNumber",
            COMBINED_EPISODE_NUMBER = "combinedEpisodeNumber",
            COMBINED_SEASON = "combinedSeason",
            DIRECTOR = "director",
            EP_IMG_FLAG = "epImgFlag",
            GUEST_STARS = "guestStars",
            IMDB_ID = "imdbId",
            RATING = "rating",
            RATING_COUNT = "ratingCount",
            WRITER = "writer",
            WATCHED = "watched",
            NOTIFIED = "notified",
            SEASON_ID = "seasonId",
            SERIE_ID = "serieId",
            WATCH_DATE = "watchDate";

    /**
     * Lists every column in the same order as the CREATE TABLE statement below.
     */
    public static String[] COLUMNS = new String[]{
            ID,
            NAME,
            FULL_NAME,
            FIRST_AIRED,
            IMAGE,
            EPISODE_NUMBER,
            SEASON_NUMBER,
            OVERVIEW,
            ABSOLUTE_NUMBER,
            COMBINED_EPISODE_NUMBER,
            COMBINED_SEASON,
            DIRECTOR,
            EP_IMG_FLAG,
            GUEST_STARS,
            IMDB_ID,
            RATING,
            RATING_COUNT,
            WRITER,
            WATCHED,
            NOTIFIED,
            SEASON_ID,
            SERIE_ID,
            WATCH_DATE
    };

    /**
     * Source of every readable and writable database this DAO opens.
     */
    final SQLiteOpenHelper helper;

    public EpisodeDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * ID is INTEGER PRIMARY KEY, so a row inserted without an id gets one from SQLite. WATCH_DATE
     * is part of the fresh table, so a new install needs no upgrade step for it.
     */
    public static void createTable(SQLiteDatabase db) {
        String createTableStr = "CREATE TABLE " + TABLE_NAME + " (" +
                ID  + " INTEGER PRIMARY KEY, " +
                NAME  + " TEXT, " +
                FULL_NAME  + " TEXT, " +
                FIRST_AIRED  + " INTEGER, " +
                IMAGE  + " TEXT, " +
                EPISODE_NUMBER  + " INTEGER, " +
                SEASON_NUMBER  + " INTEGER, " +
                OVERVIEW  + " TEXT, " +
                ABSOLUTE_NUMBER  + " INTEGER, " +
                COMBINED_EPISODE_NUMBER  + " REAL, " +
                COMBINED_SEASON  + " REAL, " +
                DIRECTOR  + " TEXT, " +
                EP_IMG_FLAG  + " INTEGER, " +
                GUEST_STARS  + " TEXT, " +
                IMDB_ID  + " TEXT, " +
                RATING  + " REAL, " +
                RATING_COUNT  + " INTEGER, " +
                WRITER  + " TEXT, " +
                WATCHED  + " INTEGER, " +
                NOTIFIED  + " INTEGER, " +
                SEASON_ID  + " INTEGER, " +
                SERIE_ID  + " INTEGER, " +
                WATCH_DATE  + " INTEGER" +
                ")";

        db.execSQL(createTableStr);
    }

    /**
     * Only an upgrade from a version below 11 changes this table; newVersion is not read.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 11) {
            // A LIMIT 0,1 query is enough because the cursor reports the table's column names even
            // when it returns no rows.
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0,1", null);
            boolean hasWatchDate = c.getColumnIndex(WATCH_DATE) != -1;
            c.close();
            // Adding the column only when it is missing lets the upgrade run on a table that
            // already has it, without ALTER TABLE failing on a duplicate column name.
            if (!hasWatchDate) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + WATCH_DATE + " INTEGER");
            }
        }
    }

    /**
     * IF EXISTS keeps this from failing when the table was never created.
     */
    public static void deleteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Builds the row for insert and update. Most fields are put only when non-null, so on update a
     * null field leaves the stored column unchanged and on insert it stays NULL. The id is put
     * only when set, which lets the insert pick one.
     */
    private ContentValues getValues(Episode episode) {
        ContentValues values = new ContentValues();
        if (episode.getId() != null) {
            values.put(ID, episode.getId());
        }
        if (episode.getName() != null) {
            values.put(NAME, episode.getName());
        }
        if (episode.getFullName() != null) {
            values.put(FULL_NAME, episode.getFullName());
        }
        if (episode.getFirstAired() != null) {
            values.put(FIRST_AIRED, episode.getFirstAired().getTime());
        }
        if (episode.getImage() != null) {
            values.put(IMAGE, episode.getImage());
        }
        if (episode.getEpisodeNumber() != null) {
            values.put(EPISODE_NUMBER, episode.getEpisodeNumber());
        }
        if (episode.getSeasonNumber() != null) {
            values.put(SEASON_NUMBER, episode.getSeasonNumber());
        }
        if (episode.getOverview() != null) {
            values.put(OVERVIEW, episode.getOverview());
        }
        if (episode.getAbsoluteNumber() != null) {
            values.put(ABSOLUTE_NUMBER, episode.getAbsoluteNumber());
        }
        if (episode.getCombinedEpisodeNumber() != null) {
            values.put(COMBINED_EPISODE_NUMBER, episode.getCombinedEpisodeNumber());
        }
        if (episode.getCombinedSeason() != null) {
            values.put(COMBINED_SEASON, episode.getCombinedSeason());
        }
        if (episode.getDirector() != null) {
            values.put(DIRECTOR, episode.getDirector());
        }
        // Boolean flags are always written, as 1 or 0.
        values.put(EP_IMG_FLAG, episode.isEpImgFlag() ? 1 : 0);
        if (episode.getGuestStars() != null) {
            values.put(GUEST_STARS, episode.getGuestStars());
        }
        if (episode.getImdbId() != null) {
            values.put(IMDB_ID, episode.getImdbId());
        }
        if (episode.getRating() != null) {
            values.put(RATING, episode.getRating());
        }
        if (episode.getRatingCount() != null) {
            values.put(RATING_COUNT, episode.getRatingCount());
        }
        if (episode.getWriter() != null) {
            values.put(WRITER, episode.getWriter());
        }
        values.put(WATCHED, episode.isWatched() ? 1 : 0);
        values.put(NOTIFIED, episode.isNotified() ? 1 : 0);
        if (episode.getSeasonId() != null) {
            values.put(SEASON_ID, episode.getSeasonId());
        }
        if (episode.getSerieId() != null) {
            values.put(SERIE_ID, episode.getSerieId());
        }
        // Unlike the other nullable fields, WATCH_DATE is always put, as null when unset, so an
        // update clears a stored watch date when the Episode has none.
        values.put(WATCH_DATE, episode.getWatchDate() == null ? null : episode.getWatchDate().getTime());
        return values;
    }

    /**
     * Reads the row the cursor is positioned on; the caller moves the cursor and keeps ownership
     * of it. Flag columns become booleans by comparing the stored int with 0.
     */
    public Episode get(Cursor c) {
        Episode episode = new Episode();

        episode.setId(getLong(c, ID));
        episode.setName(getString(c, NAME));
        episode.setFullName(getString(c, FULL_NAME));
        episode.setFirstAired(getDate(c, FIRST_AIRED));
        episode.setImage(getString(c, IMAGE));
        episode.setEpisodeNumber(getInt(c, EPISODE_NUMBER));
        episode.setSeasonNumber(getInt(c, SEASON_NUMBER));
        episode.setOverview(getString(c, OVERVIEW));
        episode.setAbsoluteNumber(getInt(c, ABSOLUTE_NUMBER));
        episode.setCombinedEpisodeNumber(getDouble(c, COMBINED_EPISODE_NUMBER));
        episode.setCombinedSeason(getDouble(c, COMBINED_SEASON));
        episode.setDirector(getString(c, DIRECTOR));
        episode.setEpImgFlag(getInt(c, EP_IMG_FLAG) != 0);
        episode.setGuestStars(getString(c, GUEST_STARS));
        episode.setImdbId(getString(c, IMDB_ID));
        episode.setRating(getDouble(c, RATING));
        episode.setRatingCount(getInt(c, RATING_COUNT));
        episode.setWriter(getString(c, WRITER));
        episode.setWatched(getInt(c, WATCHED) != 0);
        episode.setNotified(getInt(c, NOTIFIED) != 0);
        episode.setSeasonId(getLong(c, SEASON_ID));
        episode.setSerieId(getLong(c, SERIE_ID));
        episode.setWatchDate(getDate(c, WATCH_DATE));

        return episode;
    }

    /**
     * Returns null when no row has this id. The id is a primitive long, so it is written into the
     * SQL text directly.
     */
    public Episode get(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        Episode e = null;
        if (c.moveToFirst()) {
            e = get(c);
        }
        c.close();
        return e;
    }

    /**
     * Loads every row into memory. getAllCursor gives the same rows without building objects.
     */
    public List<Episode> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Episode> episodes = new ArrayList<Episode>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        while (c.moveToNext()) {
            episodes.add(get(c));
        }
        c.close();

        return episodes;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllCursor() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        return db.rawQuery(selectQuery, null);
    }

    /**
     * An episode whose id is null, or whose id has no row yet, is inserted; only an id that
     * already has a row leads to an update. After an insert, the returned Episode carries the id
     * from create.
     */
    public Episode createOrUpdate(Episode episode) {
        if (episode.getId() != null && exist(episode.getId())) {
            update(episode);
        } else {
            episode = create(episode);
        }
        return episode;
    }

    /**
     * id must not be null, since toString is called on it. Any matching row makes the result true.
     */
    public boolean exist(Long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + ID + " = " + "?";
        Cursor c = db.rawQuery(selectQuery, new String[]{id.toString()});
        int res = c.getCount();
        c.close();
        return res != 0;
    }

    /**
     * Counts by fetching all rows through getAllCursor, then closing that cursor.
     */
    public int count() {
        Cursor c = getAllCursor();
        int res = c.getCount();
        c.close();
        return res;
    }

    /**
     * The id set afterwards is the row id returned by insert, or -1 when SQLiteDatabase.insert
     * fails. When getValues included an id, the new row keeps that id.
     */
    public Episode create(Episode episode) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = getValues(episode);

        long id = db.insert(TABLE_NAME, null, values);
        episode.setId(id);
        return episode;
    }

    /**
     * Matches the row by id. Fields that getValues leaves out keep their stored values.
     */
    public void update(Episode episode) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = getValues(episode);

        db.update(TABLE_NAME, values, ID + " = ?",
                new String[] { String.valueOf(episode.getId()) });
    }

    public void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Episodes of one season, ordered by episode number.
     */
    public List<Episode> getBySeason(Long id) {
        List<Episode> res = new ArrayList<Episode>();
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE "
                + SEASON_ID + " = ? ORDER BY " + EPISODE_NUMBER;

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{id.toString()});

        while (c.moveToNext()) {
            res.add(get(c));
        }
        c.close();
        return res;
    }

    /**
     * Removes every episode whose season id matches.
     */
    public void deleteBySeasonId(Long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, SEASON_ID + " = ?",
                new String[]{id.toString()});
    }

    /**
     * Closes the cursor after reading it, so callers must not use that cursor again.
     */
    private List<Episode> getList(Cursor c) {
        List<Episode> res = new ArrayList<Episode>();

        // looping through all rows and adding to list
        while (c.moveToNext()) {
            res.add(get(c));
        }
        c.close();
        return res;
    }

    /**
     * Episodes of non-archived series (archive column 0) that air after now or have no air date
     * yet. The CASE key puts undated episodes after all dated ones, and dated ones come earliest
     * first. For example, dates of tomorrow, none and next week come back as tomorrow, next week,
     * then the undated one.
     */
    public List<Episode> getComming() {
        String sql = "SELECT e.* FROM " + TABLE_NAME + " e, " + SerieDAO.TABLE_NAME
                + " s WHERE e." + SERIE_ID + " = s." + SerieDAO.ID
                + " AND s." + SerieDAO.ARCHIVE + " = ?"
                + " AND (e." + FIRST_AIRED + " > ?"
                + " OR e." + FIRST_AIRED + " IS NULL)"
                + " ORDER BY CASE WHEN e." + FIRST_AIRED + " IS NULL THEN 1 ELSE 0 END, e." + FIRST_AIRED;

        SQLiteDatabase db = helper.getReadableDatabase();
        // Both parameters are bound as strings: the archive value "0" and the current time in
        // epoch milliseconds.
        Cursor c = db.rawQuery(sql, new String[]{"0", String.valueOf(new Date().getTime())});

        return getList(c);
    }

    /**
     * Unwatched episodes of one series that aired before now. Episodes with a NULL air date are
     * left out, because a < comparison with NULL is never true.
     */
    public List<Episode> getUnwatchEpisode(Long serieId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT * from " + TABLE_NAME + " WHERE "
                + SERIE_ID + " = ? AND "
                + WATCHED + " = ? AND "
                + FIRST_AIRED + " < ?";

        Cursor c = db.rawQuery(sql, new String[]{serieId.toString(),
                "0", String.valueOf(new Date().getTime())});
        return getList(c);
    }

    /**
     * With nullFirstAired true, the filter is watched = 0 OR firstAired IS NULL, so an undated
     * episode is included even when watched. With false, only unwatched, dated episodes remain.
     * SQLite sorts NULL first in ascending order, so in the true case undated episodes come before
     * dated ones.
     */
    private Cursor getNextCursor(Long serieId, boolean nullFirstAired) {
        String sql = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + SERIE_ID + " = ?"
                + " AND (" + WATCHED + " = ?";
        if (nullFirstAired) {
           sql += " OR " + FIRST_AIRED + " IS NULL)";
        } else {
            sql += ") AND " + FIRST_AIRED + " IS NOT NULL";
        }
        sql += " ORDER BY " + FIRST_AIRED + " ASC";

        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(sql, new String[]{serieId.toString(), "0"});
    }

    /**
     * Returns the first row of getNextCursor, or null when nothing matches.
     */
    public Episode getNextEpisode(Long serieId, boolean nullFirstAired) {
        Cursor c = getNextCursor(serieId, nullFirstAired);
        Episode e = null;
        if (c.moveToFirst()) {
            e = get(c);
        }
        c.close();
        return e;
    }

    /**
     * All rows that getNextEpisode picks its first from, in the same order.
     */
    public List<Episode> getAllNextEpisode(Long serieId, boolean nullFirstAired) {
        Cursor c = getNextCursor(serieId, nullFirstAired);
        return getList(c);
    }

    /**
     * count() always yields one row, so res becomes that count; the 0 default only covers a cursor
     * with no row.
     */
    public int countAnnounceEpisode(Long serieId) {
        String sql = "SELECT count(" + ID + ") FROM " + TABLE_NAME
                + " WHERE " + FIRST_AIRED + " IS NULL AND "
                + SERIE_ID + " = ?";

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{serieId.toString()});
        int res = 0;
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();
        return res;
    }

    /**
     * Unnotified, dated episodes across every non-archived series. The archive value is written
     * into the SQL rather than bound.
     */
    public List<Episode> getUnNotifiedEpisode() {
        String sql = "SELECT e.* FROM " + TABLE_NAME + " e, "
                + SerieDAO.TABLE_NAME + " s "
                + "WHERE e." + SERIE_ID + " = s." + SerieDAO.ID
                + " AND s." + SerieDAO.ARCHIVE + " = 0"
                + " AND e." + NOTIFIED + " = 0"
                + " AND e." + FIRST_AIRED + " IS NOT NULL";

        Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
        return getList(c);
    }


    /**
     * Same filter as the method above, but for one series and without checking whether that series
     * is archived.
     */
    public List<Episode> getUnNotifiedEpisode(Long serieId) {
        String sql = "SELECT e.* FROM " + TABLE_NAME + " e "
                   + "WHERE e." + NOTIFIED + " = 0"
                   + " AND e." + FIRST_AIRED + " IS NOT NULL AND e." + SERIE_ID + " = ?";

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[]{serieId.toString()});
        return getList(c);
    }



    /**
     * Unwatched episodes of one series that aired before now, oldest first. Undated episodes never
     * pass the < test.
     */
    private Cursor getToWatchCursor(Long serieId) {
        String sql = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + SERIE_ID + " = ?"
                + " AND " + WATCHED + " = 0"
                + " AND " + FIRST_AIRED + " < ?"
                + " ORDER BY " + FIRST_AIRED + " ASC";

        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(sql, new String[]{serieId.toString(),
                String.valueOf(new Date().getTime())});
    }

    /**
     * Returns the oldest episode to watch together with how many there are. For example, three
     * matching rows give (the earliest of them, 3), and none give (null, 0). The count is read
     * before the cursor moves and is closed.
     */
    public Pair<Episode, Integer> getEpisodeToWatch(Long serieId) {
        Cursor c = getToWatchCursor(serieId);

        int count = c.getCount();
        Episode e = null;
        if (c.moveToFirst()) {
            e = get(c);
        }

        c.close();
        return new Pair<Episode, Integer>(e, count);
    }

    /**
     * Same count as getEpisodeToWatch, without reading any row.
     */
    public int countEpisodeToWatch(Long serieId) {
        Cursor c = getToWatchCursor(serieId);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * All episodes of one series, with no ORDER BY.
     */
    public List<Episode> getBySerie(Long serieId) {
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + SERIE_ID + " = ?";
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.rawQuery(sql, new String[]{serieId.toString()});
        return getList(c);
    }

    /**
     * Builds an IN list from the ids, so episodes 3, 7 and 9 give id IN (3,7,9) and a single
     * delete removes them all. An empty list returns before any database is opened.
     */
    public void delete(List<Episode> episodesToDelete) {
        if (episodesToDelete.size() == 0) {
            return;
        }

        StringBuilder builder = new StringBuilder("(");
        boolean first = true;
        for (Episode episode : episodesToDelete) {
            if (!first) {
                builder.append(",");
            }
            first = false;
            builder.append(episode.getId());
        }
        builder.append(")");

        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, ID + " IN " + builder.toString(), null);

    }

    /**
     * Watched episodes that have a watch date, most recently watched first. NOT NULL is SQLite's
     * postfix form of IS NOT NULL. The caller must close the returned cursor.
     */
    public Cursor getByWatchDate() {
        String sql = "SELECT * FROM " + TABLE_NAME
            + " WHERE " + WATCHED + " = 1"
            + " AND " + WATCH_DATE + " NOT NULL"
            + " ORDER BY " + WATCH_DATE + " DESC";

        SQLiteDatabase db = helper.getReadableDatabase();

        return db.rawQuery(sql, new String[]{});

    }

}
