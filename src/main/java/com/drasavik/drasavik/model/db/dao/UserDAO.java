/*
 * Maps User objects to rows of a SQLite table and back through a supplied SQLiteOpenHelper. Static
 * methods create and drop the table, and instance methods open a readable or writable database on
 * each call. Writes build ContentValues in getValues, and reads rebuild a User from the cursor's
 * current row in get(Cursor). createOrUpdate chooses between update and insert by checking whether
 * the id already has a row.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavik.drasavik.model.db.User;

import java.util.ArrayList;
import java.util.List;

public class UserDAO {
    private static String TABLE_NAME = "user";
    private static String ID = "id";
    private static String FIRSTNAME = "firstname";
    private static String NICKNAME = "nickname";
    private static String LASTNAME = "lastname";
    private static String EMAIL = "email";
    private static String[] COLUMNS = {ID, FIRSTNAME, NICKNAME, LASTNAME, EMAIL};

    final SQLiteOpenHelper helper;
    public UserDAO(SQLiteOpenHelper helper) { this.helper = helper; }

    public static void createTable(SQLiteDatabase db) {
        String createTableStr = "CREATE TABLE " + TABLE_NAME + " ("
                + ID + " INTEGER PRIMARY KEY, "
                + FIRSTNAME + " TEXT, "
                + NICKNAME + " TEXT, "
                + LASTNAME + " TEXT, "
                + EMAIL + " TEXT)";
        db.execSQL(createTableStr);
    }

    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void deleteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private ContentValues getValues(User user) {
        ContentValues values = new ContentValues();
        // Null fields are left out, so an update keeps their stored values and an insert leaves
        // them NULL. A non-null id is inserted as the row key itself.
        if (user.getId() != null) values.put(ID, user.getId());
        if (user.getFirstname() != null) values.put(FIRSTNAME, user.getFirstname());
        if (user.getNickname() != null) values.put(NICKNAME, user.getNickname());
        if (user.getLastname() != null) values.put(LASTNAME, user.getLastname());
        if (user.getEmail() != null) values.put(EMAIL, user.getEmail());
        return values;
    }

    /**
     * The cursor must already sit on a row; columns are looked up by name.
     */
    public User get(Cursor c) {
        User user = new User();
        user.setId(c.getLong(c.getColumnIndex(ID)));
        user.setFirstname(c.getString(c.getColumnIndex(FIRSTNAME)));
        user.setNickname(c.getString(c.getColumnIndex(NICKNAME)));
        user.setLastname(c.getString(c.getColumnIndex(LASTNAME)));
        user.setEmail(c.getString(c.getColumnIndex(EMAIL)));
        return user;
    }

    public User get(long id) {
        User user = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            user = get(c);
        }
        c.close();
        return user;
    }

    public List<User> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<User> users = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        while (c.moveToNext()) {
            users.add(get(c));
        }
        c.close();
        return users;
    }

    /**
     * The caller must close this cursor; count does so itself.
     */
    public Cursor getAllCursor() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    /**
     * A User with a null id, or with an id that has no row, is inserted. In the second case the
     * new row gets that same id.
     */
    public User createOrUpdate(User user) {
        if (user.getId() != null && exist(user.getId())) {
            update(user);
        } else {
            user = create(user);
        }
        return user;
    }

    /**
     * Only the count of matching rows is used; any value above zero means the user is present.
     */
    public boolean exist(Long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + ID + " = ?";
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

    public User create(User user) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(user);
        // insert returns the new row id, or -1 on failure, and the user's id is set to that value
        // either way.
        long id = db.insert(TABLE_NAME, null, values);
        user.setId(id);
        return user;
    }

    public void update(User user) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(user);
        db.update(TABLE_NAME, values, ID + " = ?",  new String[]{String.valueOf(user.getId())});
    }

    public void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, ID + " = ?",  new String[]{String.valueOf(id)});
    }
}
