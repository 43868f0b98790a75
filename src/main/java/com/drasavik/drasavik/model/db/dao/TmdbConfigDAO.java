/*
 * Stores configuration records in a SQLite table through a supplied SQLiteOpenHelper, mapping
 * TmdbConfig objects to rows and back. The static createTable and deleteTable methods take a
 * database directly, while the instance methods open the helper's readable or writable database on
 * each call. Writes go through getValues, which turns the five size arrays into JSON text with one
 * shared Gson. Reads go through get(Cursor), which parses that text back into String arrays.
 * createOrUpdate chooses update or insert by checking whether the id already has a row.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavik.drasavik.model.db.TmdbConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TmdbConfigDAO {
    private static String TABLE_NAME = "tmdb_config";
    private static String ID = "id";
    private static String BASE_URL = "baseUrl";
    private static String SECURE_BASE_URL = "secureBaseUrl";
    private static String BACKDROP_SIZES = "backdropSizes";
    private static String LOGO_SIZES = "logoSizes";
    private static String POSTER_SIZES = "posterSizes";
    private static String STILL_SIZES = "stillSizes";
    private static String PROFILE_SIZES = "prodileSizes";
    private static String[] COLUMNS = {ID, BASE_URL, SECURE_BASE_URL};

    /**
     * One Gson instance serves both directions: arrays become JSON text on write and are parsed
     * back as String[] on read.
     */
    private Gson gson = new Gson();

    private final SQLiteOpenHelper helper;
    public TmdbConfigDAO(SQLiteOpenHelper helper) { this.helper = helper; }

    public static void createTable(SQLiteDatabase db) {
        // ID is INTEGER PRIMARY KEY, so an insert without an id gets a key chosen by SQLite. The
        // size arrays are stored as TEXT because they hold JSON.
        String createTableStr = "CREATE TABLE " + TABLE_NAME + " ("
                + ID + " INTEGER PRIMARY KEY, "
                + BASE_URL + " TEXT, "
                + SECURE_BASE_URL + " TEXT, "
                + BACKDROP_SIZES + " TEXT, "
                + LOGO_SIZES + " TEXT, "
                + POSTER_SIZES + " TEXT, "
                + STILL_SIZES + " TEXT, "
                + PROFILE_SIZES + " TEXT)";
        db.execSQL(createTableStr);
    }

    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void deleteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Only non-null fields are put, so on update a null field leaves the stored column unchanged
     * and on insert it stays NULL. A non-null id is written too, so an insert keeps the caller's
     * key instead of letting SQLite pick one.
     */
    private ContentValues getValues(TmdbConfig tmdbConfig) {
        ContentValues values = new ContentValues();
        if (tmdbConfig.getId() != null) values.put(ID, tmdbConfig.getId());
        if (tmdbConfig.getBaseUrl() != null) values.put(BASE_URL, tmdbConfig.getBaseUrl());
        if (tmdbConfig.getSecureBaseUrl() != null) values.put(SECURE_BASE_URL, tmdbConfig.getSecureBaseUrl());
        if (tmdbConfig.getBackdropSizes() != null) values.put(BACKDROP_SIZES, gson.toJson(tmdbConfig.getBackdropSizes()));
        if (tmdbConfig.getPosterSizes() != null) values.put(POSTER_SIZES, gson.toJson(tmdbConfig.getPosterSizes()));
        if (tmdbConfig.getStillSizes() != null) values.put(STILL_SIZES, gson.toJson(tmdbConfig.getStillSizes()));
        if (tmdbConfig.getLogoSizes() != null) values.put(LOGO_SIZES, gson.toJson(tmdbConfig.getLogoSizes()));
        if (tmdbConfig.getProfileSizes() != null) values.put(PROFILE_SIZES, gson.toJson(tmdbConfig.getProfileSizes()));
        return values;
    }

    /**
     * Reads the row the cursor currently sits on, so the caller must already have moved it to a
     * row. Columns are found by name, so column order does not matter. A NULL array column gives a
     * null array, because Gson returns null for null input.
     */
    public TmdbConfig get(Cursor c) {
        TmdbConfig tmdbConfig = new TmdbConfig();
        tmdbConfig.setId(c.getLong(c.getColumnIndex(ID)));
        tmdbConfig.setBaseUrl(c.getString(c.getColumnIndex(BASE_URL)));
        tmdbConfig.setSecureBaseUrl(c.getString(c.getColumnIndex(SECURE_BASE_URL)));
        String arrayStr;
        arrayStr = c.getString(c.getColumnIndex(BACKDROP_SIZES));
        tmdbConfig.setBackdropSizes(gson.fromJson(arrayStr, String[].class));
        arrayStr = c.getString(c.getColumnIndex(POSTER_SIZES));
        tmdbConfig.setPosterSizes(gson.fromJson(arrayStr, String[].class));
        arrayStr = c.getString(c.getColumnIndex(LOGO_SIZES));
        tmdbConfig.setLogoSizes(gson.fromJson(arrayStr, String[].class));
        arrayStr = c.getString(c.getColumnIndex(STILL_SIZES));
        tmdbConfig.setStillSizes(gson.fromJson(arrayStr, String[].class));
        arrayStr = c.getString(c.getColumnIndex(PROFILE_SIZES));
        tmdbConfig.setProfileSizes(gson.fromJson(arrayStr, String[].class));
        return tmdbConfig;
    }

    public TmdbConfig get(long id) {
        TmdbConfig tmdbConfig = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        // The id is a long, so it is concatenated straight into the SQL rather than bound as a
        // parameter.
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        // moveToFirst is false when no row matches, and the method then returns null.
        if (c.moveToFirst()) {
            tmdbConfig = get(c);
        }
        c.close();
        return tmdbConfig;
    }

    public List<TmdbConfig> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<TmdbConfig> tmdbConfigs = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        while (c.moveToNext()) {
            tmdbConfigs.add(get(c));
        }
        c.close();
        return tmdbConfigs;
    }

    /**
     * The caller owns the returned cursor and must close it; count does this itself.
     */
    public Cursor getAllCursor() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    /**
     * Example: an object with id 5 and no row 5 goes to create, which inserts with id 5 because
     * getValues includes it. With a null id, SQLite assigns the key and create copies it back onto
     * the object.
     */
    public TmdbConfig createOrUpdate(TmdbConfig tmdbConfig) {
        if (tmdbConfig.getId() != null && exist(tmdbConfig.getId())) {
            update(tmdbConfig);
        } else {
            tmdbConfig = create(tmdbConfig);
        }
        return tmdbConfig;
    }

    public boolean exist(Long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + ID + " = ?";
        // Only the number of matching rows is used; any count above zero means the id exists.
        Cursor c = db.rawQuery(selectQuery, new String[]{id.toString()});
        int res = c.getCount();
        c.close();
        return res != 0;
    }

    public int count() {
        Cursor c = getAllCursor();
        int res = c.getCount();
        c.close();
        return res;
    }

    public TmdbConfig create(TmdbConfig tmdbConfig) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(tmdbConfig);
        // insert returns the new row id, or -1 if the insert fails, and that value is stored on
        // the object either way.
        long id = db.insert(TABLE_NAME, null, values);
        tmdbConfig.setId(id);
        return tmdbConfig;
    }

    public void update(TmdbConfig tmdbConfig) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(tmdbConfig);
        db.update(TABLE_NAME, values, ID + " = ?",  new String[]{String.valueOf(tmdbConfig.getId())});
    }

    public void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, ID + " = ?",  new String[]{String.valueOf(id)});
    }

    public TmdbConfig getFirst() {
        TmdbConfig res = null;
        // There is no ORDER BY, so the row returned is whichever one SQLite yields first. The
        // result is null when the table is empty.
        String sql = "SELECT * FROM " + TABLE_NAME + " LIMIT 1";
        Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
        if (c.moveToFirst()) {
            res = get(c);
        }
        c.close();
        return res;
    }
}
