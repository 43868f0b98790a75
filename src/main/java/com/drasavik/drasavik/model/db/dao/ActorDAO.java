/*
 * Stores Actor objects in the SQLite actor table, using the database from a supplied
 * SQLiteOpenHelper. The static methods create or drop the table during schema setup and are given
 * the database. Each instance method opens a readable or writable database, runs one query or
 * write, and turns result rows into Actor objects through get(Cursor). Writes are built by
 * getValues, which leaves out null fields. Some methods match on the numeric id column and others
 * on the actorId text column, so callers must pass the value the method expects.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavik.drasavik.model.db.Actor;

import java.util.ArrayList;
import java.util.List;

public class ActorDAO{

    /**
     * Every SQL statement in this class is built by joining these name constants into strings.
     */
    private  static String TABLE_NAME = "actor";

    private static String ID = "id";
    private static String ACTOR_ID = "actorId";
    private static String IMAGE_PATH = "imagePath";
    private static String NAME = "name";
    private static String ROLE = "role";
    private static String SORT_ORDER = "sortOrder";
    private static String TMDB_ID = "tmdbId";
    private static String SERIE_ID = "serieId";

    private static String[] COLUMNS = {
            ID, ACTOR_ID, IMAGE_PATH, NAME, ROLE, SORT_ORDER, TMDB_ID, SERIE_ID
    };

    /**
     * Supplies a database for each call. This class closes the cursors it opens but never the
     * database.
     */
    final SQLiteOpenHelper helper;

    public ActorDAO(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    /**
     * id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, and getValues
     * always leaves it out.
     */
    public static void createTable(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("

                +  ID + " INTEGER PRIMARY KEY, "

                +  ACTOR_ID + " TEXT, "
                +  IMAGE_PATH + " TEXT, "
                +  NAME + " TEXT, "
                +  ROLE + " TEXT, "
                +  SORT_ORDER + " INTEGER, "
                +  TMDB_ID + " INTEGER, "
                +  SERIE_ID + " INTEGER)";

        db.execSQL(CREATE_TABLE);
    }

    /**
     * oldVersion and newVersion are ignored, so a schema upgrade leaves the actor table unchanged.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Ne rien faire ici
    }

    public static void deleteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * A null field is omitted. On insert that column stays NULL, and on update the stored value is
     * kept. id is never written, so an update never changes it.
     */
    private ContentValues getValues(Actor actor) {
        ContentValues values = new ContentValues();
        if (actor.getActorId() != null)
            values.put(ACTOR_ID, actor.getActorId());
        if (actor.getImagePath() != null)
            values.put(IMAGE_PATH, actor.getImagePath());
        if (actor.getName() != null)
            values.put(NAME, actor.getName());
        if (actor.getRole() != null)
            values.put(ROLE, actor.getRole());
        if (actor.getSortOrder() != null)
            values.put(SORT_ORDER, actor.getSortOrder());
        if (actor.getTmdbId() != null)
            values.put(TMDB_ID, actor.getTmdbId());
        if (actor.getSerieId() != null)
            values.put(SERIE_ID, actor.getSerieId());
        return values;
    }


    /**
     * Reads the row at the cursor's current position and expects every column to be present, as
     * SELECT * gives. The caller moves and closes the cursor.
     */
    public Actor get(Cursor c) {
        Actor actor = new Actor();
        actor.setId(c.getLong(c.getColumnIndex(ID)));
        actor.setActorId(c.getString (c.getColumnIndex(ACTOR_ID)));
        actor.setImagePath(c.getString (c.getColumnIndex(IMAGE_PATH)));
        actor.setName(c.getString (c.getColumnIndex(NAME)));
        actor.setRole(c.getString (c.getColumnIndex(ROLE)));
        actor.setSortOrder(c.getInt (c.getColumnIndex(SORT_ORDER)));
        actor.setTmdbId(c.getInt (c.getColumnIndex(TMDB_ID)));
        actor.setSerieId(c.getLong(c.getColumnIndex(SERIE_ID)));
        return actor;
    }

    /**
     * The numeric argument is joined into the SQL and compared with the actorId column, not id.
     * Only the first matching row is returned, and null if there is none.
     */
    public Actor get(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + ACTOR_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        Actor actor = null;

        if (c.moveToFirst()) {
            actor = get(c);
        }
        c.close();
        return actor;
    }

    /**
     * Returns rows in the order SQLite gives them, and an empty list for an empty table.
     */
    public List<Actor> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Actor> actors = new ArrayList<Actor>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {
            actors.add(get(c));
        }
        c.close();
        return actors;
    }

    /**
     * Returns an open cursor, which the caller must close, as count() does.
     */
    public Cursor getAllCursor() {
        SQLiteDatabase db = helper.getReadableDatabase();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        return db.rawQuery(selectQuery, null);
    }

    /**
     * Updates only when actorId is set and a row with this object's id exists. Otherwise it
     * inserts, and the returned actor carries the new id.
     */
    public Actor createOrUpdate(Actor actor) {
        //Si l'ID est rempli
        if(actor.getActorId() != null && exist(actor.getId())){
            update(actor);
        }else{
            actor = create(actor);
        }

        return actor;
    }

    /**
     * id must be non-null because toString() is called on it. The result is true when at least one
     * row matches.
     */
    public boolean exist(Long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + ID + " = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{id.toString()});
        int res = c.getCount();
        c.close();
        return (res != 0);
    }

    /**
     * Counts by loading a cursor over the whole table and reading its row count.
     */
    public int count() {
        Cursor c = this.getAllCursor();
        int res = c.getCount();
        c.close();
        return res;
    }

    /**
     * insert returns -1 on failure, and that value is stored as the actor's id unchanged.
     */
    public Actor create(Actor actor) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = getValues(actor);

        //Insertion de la ligne
        Long id = db.insert(TABLE_NAME, null, values);
        actor.setId(id);
        return actor;
    }

    /**
     * Matches on actorId, so every row sharing that actorId receives the same values.
     */
    public void update(Actor actor) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(actor);

        // updating row
        db.update(TABLE_NAME, values, ACTOR_ID + " = ?",
                new String[] { String.valueOf(actor.getActorId()) });
    }

    /**
     * The argument is compared with actorId, not id, so it does the opposite of exist(), which
     * matches on id.
     */
    public void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, ACTOR_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Rows come back in ascending sortOrder. id must be non-null.
     */
    public List<Actor> getBySerie(Long id) {
        List<Actor> res = new ArrayList<Actor>();
        String sql = "SELECT * FROM " + TABLE_NAME +
                    " WHERE " + SERIE_ID + " = ? "
                    + "ORDER BY " + SORT_ORDER;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c =db.rawQuery(sql, new String[]{id.toString()});

        while(c.moveToNext()) {
            res.add(get(c));
        }
        c.close();
        return res;
    }

    public void deleteBySerieId(Long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, SERIE_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Returns the first row whose actorId equals the argument, or null when none matches.
     */
    public Actor getByActorId(String actorId) {
        String sql = "SELECT * FROM " + TABLE_NAME +
                    " WHERE " + ACTOR_ID + " = ?";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c =db.rawQuery(sql, new String[]{actorId});
        Actor res = null;
        if(c.moveToFirst()) {
            res = get(c);
        }
        c.close();
        return res;
    }

    /**
     * Returns early on an empty list, so no database is opened. For actors with ids 3 and 7, the
     * clause built is id IN (3,7).
     */
    public void delete(List<Actor> actorsToDelete) {
        if(actorsToDelete.size() == 0)
            return;

        StringBuilder builder = new StringBuilder("(");

        boolean first = true;
        for(Actor actor: actorsToDelete) {
            if(!first) {
                builder.append(",");
            }
            first = false;
            builder.append(actor.getId());
        }
        builder.append(")");

        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete(TABLE_NAME, ID + " IN " + builder.toString(), null);
    }
}
