/*
 * Maps Genre objects to and from the SQLite genre table, which holds only an id and a name.
 * getValues builds the row for insert and update, and get(Cursor) rebuilds a Genre from the
 * current row. getList turns a query cursor into a list and closes it. Instance methods open their
 * database through the shared SQLiteOpenHelper, while the static schema methods take the database
 * directly.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavik.drasavik.model.db.Genre;

import java.util.ArrayList;
import java.util.List;

public class GenreDAO {

    /**
     * Private, so only this class builds SQL from these names.
     */
    private static String
            TABLE_NAME = "genre",
            ID = "id",
            NAME = "name";

    private static String[] COLUMNS = new String[]{
            ID, NAME
    };

    final SQLiteOpenHelper helper;

    public GenreDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * INTEGER PRIMARY KEY lets SQLite assign an id when an insert gives none.
     */
    public static void createTable(SQLiteDatabase db) {
        String createTableStr = "CREATE TABLE " + TABLE_NAME + " (" +
                ID + " INTEGER PRIMARY KEY, " +
                NAME + " TEXT" +
                ")";

        db.execSQL(createTableStr);
    }

    /**
     * Nothing changes in this table across versions, so an upgrade leaves it as it is.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void deleteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Id and name are put only when set. A null id lets the insert pick one, and a null name
     * leaves the stored name unchanged on update.
     */
    private ContentValues getValues(Genre genre) {
        ContentValues values = new ContentValues();
        if (genre.getId() != null) {
            values.put(ID, genre.getId());
        }
        if (genre.getName() != null) {
            values.put(NAME, genre.getName());
        }
        return values;
    }

    /**
     * Reads the current row by column name; the cursor must be on a row that has both columns.
     */
    public Genre get(Cursor c) {
        Genre genre = new Genre();

        genre.setId(c.getLong(c.getColumnIndex(ID)));
        genre.setName(c.getString(c.getColumnIndex(NAME)));

        return genre;
    }


    /**
     * Returns null when no row matches; the primitive id is written into the SQL text directly.
     */
    public Genre get(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        Genre genre = null;
        if (c.moveToFirst()) {
            genre = get(c);
        }
        c.close();
        return genre;
    }


    public List<Genre> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Genre> genres = new ArrayList<Genre>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        while (c.moveToNext()) {
            genres.add(get(c));
        }
        c.close();

        return genres;
    }

    public Cursor getAllCursor() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        return db.rawQuery(selectQuery, null);
    }

    /**
     * Inserts when the id is null or has no row, otherwise updates. After an insert, the returned
     * Genre carries the new id.
     */
    public Genre createOrUpdate(Genre genre) {
        if (genre.getId() != null && exist(genre.getId())) {
            update(genre);
        } else {
            genre = create(genre);
        }
        return genre;
    }

    /**
     * id must not be null, since toString is called on it.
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

    public int count() {
        Cursor c = getAllCursor();
        int res = c.getCount();
        c.close();
        return res;
    }

    /**
     * The id becomes the row id returned by insert, or -1 if the insert fails.
     */
    public Genre create(Genre genre) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = getValues(genre);

        long id = db.insert(TABLE_NAME, null, values);
        genre.setId(id);
        return genre;
    }

    public void update(Genre genre) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = getValues(genre);

        db.update(TABLE_NAME, values, ID + " = ?",
                new String[] { String.valueOf(genre.getId()) });
    }

    public void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Writes the ids straight into the SQL text, so [2, 5] gives id in (2, 5). Rows come back in
     * no set order, not necessarily the order of ids.
     */
    public List<Genre> getFromIds(List<Integer> ids) {
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + ID + " in (";
        boolean first = true;
        for (Integer id : ids) {
            if (!first) {
                sql += ", ";
            }
            sql += id.toString();
            first = false;
        }
        sql += ")";
        Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
        return getList(c);
    }

    /**
     * Closes the given cursor after reading every row.
     */
    private List<Genre> getList(Cursor c) {
        List<Genre> res = new ArrayList<Genre>();

        // looping through all rows and adding to list
        while (c.moveToNext()) {
            res.add(get(c));
        }
        c.close();
        return res;
    }

}
