/*
 * Keeps a local SQLite cache of series search results. Each row is tagged with two flags, isTrend
 * and isWaiting, so several lists share one table. getValues flattens SearchResult objects into
 * ContentValues, and get(Cursor) rebuilds them through the typed read helpers of AbstractDAO.
 * Listing, bulk deleting and limited reads all filter on both flags together, and the shorter
 * overloads fix isWaiting to false. Each row has its own key in id, while the series identifier
 * lives in serieId; exist, update and createOrUpdate match on serieId.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.models.SearchResponse.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class TrendDAO extends AbstractDAO {
    public static String TABLE_NAME = "trendings";
    public static String ID = "id";
    public static String NAME = "name";
    public static String SERIE_ID = "serieId";
    public static String ORIGINAL_NAME = "originalName";
    public static String OVERVIEW = "overview";
    public static String ORIGINAL_LANGUAGE = "originalLanguage";
    public static String FANART = "fanart";
    public static String POSTER = "poster";
    public static String FOLLOWED = "followed";
    public static String FIRST_AIRED = "firstAired";
    public static String GENRES = "genres";
    public static String RATING = "rating";
    public static String RATING_COUNT = "ratingCount";
    public static String POPULARITY = "popularity";
    public static String IS_TREND = "isTrend";
    public static final String IS_WAITING = "isWaiting";
    public static String[] COLUMNS = {ID, SERIE_ID, NAME, ORIGINAL_NAME, OVERVIEW, ORIGINAL_LANGUAGE,
                                        FANART, POSTER, FIRST_AIRED, GENRES, FOLLOWED, RATING,
                                        RATING_COUNT, POPULARITY, IS_TREND, IS_WAITING};
    final SQLiteOpenHelper helper;
    public TrendDAO(SQLiteOpenHelper helper) { this.helper = helper; }

    /**
     * id is INTEGER PRIMARY KEY and getValues never sets it, so SQLite assigns it on each insert.
     * Booleans are stored as INTEGER 1 or 0, and the first air date is stored as an INTEGER.
     */
    public static void createTable(SQLiteDatabase db) {
        String createTableStr = "CREATE TABLE " + TABLE_NAME + " ("
                + ID + " INTEGER PRIMARY KEY, "
                + SERIE_ID + " INTEGER, "
                + NAME + " TEXT, "
                + ORIGINAL_NAME + " TEXT, "
                + ORIGINAL_LANGUAGE + " TEXT, "
                + OVERVIEW + " TEXT, "
                + FANART + " TEXT, "
                + POSTER + " TEXT, "
                + FOLLOWED + " INTEGER, "
                + FIRST_AIRED + " INTEGER, "
                + GENRES + " TEXT, "
                + RATING + " REAL, "
                + RATING_COUNT + " INTEGER, "
                + POPULARITY + " REAL, "
                + IS_TREND + " INTEGER, "
                + IS_WAITING + " INTEGER)";
        db.execSQL(createTableStr);
    }

    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void deleteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Builds a full row every time, nulls included, so an update overwrites every column rather
     * than only the changed ones. The two flags come from the arguments, not from the
     * SearchResult.
     */
    private ContentValues getValues(SearchResult serie, boolean isTrend, boolean isWaiting) {
        ContentValues values = new ContentValues();
        values.put(SERIE_ID, serie.getId());
        values.put(NAME, serie.getName());
        values.put(ORIGINAL_NAME, serie.getOriginal_name());
        values.put(OVERVIEW, serie.getOverview());
        values.put(ORIGINAL_LANGUAGE, serie.getOriginal_language());
        values.put(FANART, serie.getBackdrop_path());
        values.put(POSTER, serie.getPoster_path());
        values.put(FOLLOWED, serie.isFollowed() ? 1 : 0);
        // The date is stored as its getTime() number. The (Long) cast picks one put overload for
        // null, because a bare null would be ambiguous among the overloads of ContentValues.put.
        if (serie.getFirst_air_date() != null)
            values.put(FIRST_AIRED, serie.getFirst_air_date().getTime());
        else
            values.put(FIRST_AIRED, (Long)null);
        values.put(GENRES, serie.getGenres());
        values.put(RATING, serie.getVote_average());
        values.put(RATING_COUNT, serie.getVote_count());
        values.put(POPULARITY, serie.getPopularity());
        values.put(IS_TREND, isTrend ? 1 : 0);
        values.put(IS_WAITING, isWaiting ? 1 : 0);
        return values;
    }

    /**
     * Reads the cursor's current row. The series id comes from serieId, not from the row key id.
     * The two flags are read here only for logging.
     */
    public SearchResult get(Cursor c) {
        SearchResult serie = new SearchResponse().newSearchResult();
        serie.setId(getLong(c, SERIE_ID));
        serie.setName(getString(c, NAME));
        serie.setOriginal_name(getString(c, ORIGINAL_NAME));
        serie.setOverview(getString(c, OVERVIEW));
        serie.setOriginal_language(getString(c, ORIGINAL_LANGUAGE));
        serie.setBackdrop_path(getString(c, FANART));
        serie.setPoster_path(getString(c, POSTER));
        // FOLLOWED was written as 1 or 0, so any non-zero value reads as true.
        serie.setFollowed(getInt(c, FOLLOWED) != 0);
        serie.setFirst_air_date(getDate(c, FIRST_AIRED));
        serie.setGenres(getString(c, GENRES));
        serie.setVote_average(getDouble(c, RATING));
        serie.setVote_count(getInt(c, RATING_COUNT));
        serie.setPopularity(getDouble(c, POPULARITY));
        Log.i(TABLE_NAME, "isWaiting " + getBoolean(c, IS_WAITING));
        Log.i(TABLE_NAME, IS_TREND + " " + getBoolean(c, IS_TREND));
        return serie;
    }

    /**
     * Looks up by the row key id, which is not the series id that results carry in getId.
     */
    public SearchResult get(long id) {
        SearchResult serie = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            serie = get(c);
        }
        c.close();
        return serie;
    }

    public List<SearchResult> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<SearchResult> series = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        while (c.moveToNext()) {
            series.add(get(c));
        }
        c.close();
        return series;
    }

    /**
     * Same as getAll(isTrend, false), so rows flagged as waiting are excluded.
     */
    public List<SearchResult> getAll(boolean isTrend) {
        return getAll(isTrend, false);
    }

    public List<SearchResult> getAll(boolean isTrend, boolean isWaiting) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<SearchResult> series = new ArrayList<>();
        // The flags are bound as the strings 1 and 0 to match the integers written by getValues.
        // Example: getAll(true, false) returns the rows with isTrend = 1 and isWaiting = 0.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + IS_TREND + " = ? AND " + IS_WAITING + " = ?",
                new String[]{isTrend ? "1" : "0", isWaiting ? "1" : "0"});
        while (c.moveToNext()) {
            series.add(get(c));
        }
        c.close();
        return series;
    }

    public Cursor getAllCursor() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    /**
     * Existence is checked by series id. If a row already has that id, every row with that serieId
     * is rewritten with isTrend as given and isWaiting set to false. Otherwise a new row is
     * inserted.
     */
    public SearchResult createOrUpdate(SearchResult serie, boolean isTrend) {
        if (serie.getId() != null && exist(serie.getId())) {
            update(serie, isTrend);
        } else {
            serie = create(serie, isTrend);
        }
        return serie;
    }

    public int count() {
        Cursor c = getAllCursor();
        int res = c.getCount();
        c.close();
        return res;
    }

    /**
     * Matches on serieId rather than the row key, so it tells whether the series is cached under
     * any flag combination.
     */
    public boolean exist(Long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + SERIE_ID + " = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{id.toString()});
        int res = c.getCount();
        c.close();
        return res != 0;
    }

    public void deleteAll(boolean isTrend) {
        deleteAll(isTrend, false);
    }

    /**
     * Deletes only the rows whose two flags both match. For example, deleteAll(true) removes trend
     * rows with isWaiting 0 and keeps the waiting ones.
     */
    public void deleteAll(boolean isTrend, boolean isWaiting) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, IS_TREND + " = ? AND " + IS_WAITING + " = ?",
                new String[]{isTrend ? "1" : "0", isWaiting ? "1" : "0"});
    }


    public SearchResult create(SearchResult serie, boolean isTrend) {
        return create(serie, isTrend, false);
    }

    /**
     * The row id returned by insert is not kept. The same object comes back, still carrying its
     * series id.
     */
    public SearchResult create(SearchResult serie, boolean isTrend, boolean isWaiting) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(serie, isTrend, isWaiting);
        db.insert(TABLE_NAME, null, values);
        return serie;
    }

    public void update(SearchResult serie, boolean isTrend) {
        update(serie, isTrend, false);
    }

    public void update(SearchResult serie, boolean isTrend, boolean isWaiting) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(serie, isTrend, isWaiting);
        // Matches on serieId, so every row for that series takes the new values and flags.
        db.update(TABLE_NAME, values, SERIE_ID + " = ?",  new String[]{String.valueOf(serie.getId())});
    }

    public void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes by the row key id, unlike update and exist, which match on serieId.
        db.delete(TABLE_NAME, ID + " = ?",  new String[]{String.valueOf(id)});
    }

    /**
     * Drains the cursor it is given and then closes it, so the cursor cannot be used afterwards.
     */
    private List<SearchResult> getList(Cursor c) {
        List<SearchResult> res = new ArrayList<>();
        while (c.moveToNext()) {
            res.add(get(c));
        }
        c.close();
        return res;
    }

    public List<SearchResult> get(boolean isTrend, boolean isWaiting, int limit) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<SearchResult> series = new ArrayList<>();
        // The limit is bound as a string parameter. A limit of 10 returns at most 10 matching
        // rows, in no set order, since there is no ORDER BY.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + IS_TREND + " = ? AND " + IS_WAITING + " = ? LIMIT ?",
                new String[]{isTrend ? "1" : "0", isWaiting ? "1" : "0", Integer.toString(limit)});
        while (c.moveToNext()) {
            series.add(get(c));
        }
        c.close();
        return series;
    }
}
