/*
 * Stores Banner images in the SQLite banner table for a series, using the database from a supplied
 * SQLiteOpenHelper. The static methods create or drop the table during schema setup. Each instance
 * method opens a readable or writable database, runs one statement, and maps rows to Banner
 * objects through get(Cursor). Writes are built by getValues, which includes bannerId when the
 * banner has one, so a caller can keep a known key. Lookups filter by bannerId, serieId,
 * bannerType or bannerPath, and list queries return an empty list when nothing matches.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavik.drasavik.model.db.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerDAO{

    public static String TABLE_NAME = "banner";
    public static String BANNER_ID = "bannerId";
    public static String PATH = "path";
    public static String BANNER_PATH = "bannerPath";
    public static String BANNER_TYPE = "bannerType";
    public static String BANNER_TYPE2 = "bannerType2";
    public static String RATING = "rating";
    public static String RATING_COUNT = "ratingCount";
    public static String THUMBNAIL_PATH = "thumbnailPath";
    public static String VIGNETTE_PATH = "vignettePath";
    public static String LANGUAGE = "language";
    public static String SERIE_ID = "serieId";

    public static String[] COLUMNS = {
            BANNER_ID, PATH, BANNER_PATH, BANNER_TYPE, BANNER_TYPE2,
            RATING, RATING_COUNT, THUMBNAIL_PATH, VIGNETTE_PATH, LANGUAGE, SERIE_ID
    };

    /**
     * Supplies a database for each call. This class closes the cursors it opens but never the
     * database.
     */
    private final SQLiteOpenHelper helper;

    public BannerDAO(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    /**
     * bannerId is INTEGER PRIMARY KEY, so an insert without it gets an id chosen by SQLite, while
     * an insert with it uses that exact value.
     */
    public static void createTable(SQLiteDatabase db) {

        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("

                +  BANNER_ID + " INTEGER PRIMARY KEY, "

                +  PATH + " TEXT, "
                +  BANNER_PATH + " TEXT, "
                +  BANNER_TYPE + " TEXT, "
                +  BANNER_TYPE2 + " TEXT, "
                +  RATING + " REAL, "
                +  RATING_COUNT + " INTEGER, "
                +  THUMBNAIL_PATH + " TEXT, "
                +  VIGNETTE_PATH + " TEXT, "
                +  LANGUAGE + " TEXT, "
                +  SERIE_ID + " INTEGER)";


        db.execSQL(CREATE_TABLE);
    }

    /**
     * oldVersion and newVersion are ignored, so a schema upgrade leaves the banner table
     * unchanged.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Ne rien faire ici
    }

    public static void deleteTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * A null field is omitted: on insert that column stays NULL, and on update the stored value is
     * kept. The key is written whenever it is set, so create() can keep a caller's bannerId.
     */
    private ContentValues getValues(Banner banner) {
        ContentValues values = new ContentValues();
        if (banner.getBannerId() != null)
            values.put(BANNER_ID, banner.getBannerId());
        if (banner.getPath() != null)
            values.put(PATH, banner.getPath());
        if (banner.getBannerPath() != null)
            values.put(BANNER_PATH, banner.getBannerPath());
        if (banner.getBannerType() != null)
            values.put(BANNER_TYPE, banner.getBannerType());
        if (banner.getBannerType2() != null)
            values.put(BANNER_TYPE2, banner.getBannerType2());
        if (banner.getRating() != null)
            values.put(RATING, banner.getRating());
        if (banner.getRatingCount() != null)
            values.put(RATING_COUNT, banner.getRatingCount());
        if (banner.getThumbnailPath() != null)
            values.put(THUMBNAIL_PATH, banner.getThumbnailPath());
        if (banner.getVignettePath() != null)
            values.put(VIGNETTE_PATH, banner.getVignettePath());
        if (banner.getLanguage() != null)
            values.put(LANGUAGE, banner.getLanguage());
        if (banner.getSerieId() != null)
            values.put(SERIE_ID, banner.getSerieId());
        return values;
    }


    /**
     * Reads the row at the cursor's current position and expects all columns to be present, as
     * SELECT * gives. The caller moves and closes the cursor.
     */
    public Banner get(Cursor c) {
        Banner banner = new Banner();
        banner.setBannerId(c.getLong(c.getColumnIndex(BANNER_ID)));
        banner.setPath(c.getString(c.getColumnIndex(PATH)));
        banner.setBannerPath(c.getString(c.getColumnIndex(BANNER_PATH)));
        banner.setBannerType(c.getString(c.getColumnIndex(BANNER_TYPE)));
        banner.setBannerType2(c.getString(c.getColumnIndex(BANNER_TYPE2)));
        banner.setRating(c.getDouble(c.getColumnIndex(RATING)));
        banner.setRatingCount(c.getInt(c.getColumnIndex(RATING_COUNT)));
        banner.setThumbnailPath(c.getString(c.getColumnIndex(THUMBNAIL_PATH)));
        banner.setVignettePath(c.getString(c.getColumnIndex(VIGNETTE_PATH)));
        banner.setLanguage(c.getString(c.getColumnIndex(LANGUAGE)));
        banner.setSerieId(c.getLong(c.getColumnIndex(SERIE_ID)));
        return banner;
    }

    /**
     * The id is joined into the SQL as a number. Only the first matching row is returned, and null
     * if there is none.
     */
    public Banner get(long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + BANNER_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        Banner banner = null;

        if (c.moveToFirst()) {
            banner = get(c);
        }
        c.close();
        return banner;
    }

    /**
     * Returns rows in the order SQLite gives them, and an empty list for an empty table.
     */
    public List<Banner> getAll() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Banner> banners = new ArrayList<Banner>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        Cursor c = db.rawQuery(selectQuery, null);

        while (c.moveToNext()) {
            banners.add(get(c));
        }
        c.close();
        return banners;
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
     * With bannerId 12 and an existing row 12, the row is updated. With no row 12, a row is
     * inserted with id 12. With a null bannerId, SQLite picks the id and create() stores it on the
     * banner.
     */
    public Banner createOrUpdate(Banner banner) {
        //Si l'ID est rempli ET que la table contient une ligne avec cet ID
        if(banner.getBannerId() != null && exist(banner.getBannerId())){
            update(banner);
        }else{
            banner = create(banner);
        }

        return banner;
    }

    /**
     * id must be non-null because toString() is called on it. The result is true when at least one
     * row matches.
     */
    public boolean exist(Long id) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + BANNER_ID + " = ?";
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
     * insert returns -1 on error, for example when a row with the same bannerId already exists,
     * and that -1 becomes the banner's id.
     */
    public Banner create(Banner banner) {
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = getValues(banner);

        //Insertion de la ligne
        long id = db.insert(TABLE_NAME, null, values);
        banner.setBannerId(id);
        return banner;
    }

    /**
     * The WHERE clause uses bannerId. If it is null, String.valueOf gives the text "null" and no
     * row matches.
     */
    public void update(Banner banner) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getValues(banner);

        // updating row
        db.update(TABLE_NAME, values, BANNER_ID + " = ?",
                new String[] { String.valueOf(banner.getBannerId()) });
    }

    /**
     * Removes at most one row, because bannerId is the primary key.
     */
    public void delete(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, BANNER_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Same query as getByTypeAndSerie with the type fixed to "backdrop". serieId must be non-null.
     */
    public List<Banner> getFanartForSerie(Long serieId) {
        String sql = "SELECT * FROM " + TABLE_NAME +
                    " WHERE " + SERIE_ID + " = ? AND " + BANNER_TYPE + " = ?";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c =db.rawQuery(sql, new String[]{serieId.toString(), "backdrop"});

        List<Banner> banners = new ArrayList<Banner>();
        while(c.moveToNext()) {
            banners.add(get(c));
        }
        c.close();
        return banners;
    }

    /**
     * Both filters must match exactly, and rows come back in no set order.
     */
    public List<Banner> getByTypeAndSerie(String type, Long serieId) {
        String sql = "SELECT * FROM " + TABLE_NAME +
                " WHERE " + SERIE_ID + " = ? AND " + BANNER_TYPE + " = ?";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c =db.rawQuery(sql, new String[]{serieId.toString(), type});

        List<Banner> banners = new ArrayList<Banner>();
        while(c.moveToNext()) {
            banners.add(get(c));
        }
        c.close();
        return banners;
    }

    /**
     * Returns every banner type for the series, in no set order. serieId must be non-null.
     */
    public List<Banner> getBySerie(Long serieId) {
        String sql = "SELECT * FROM " + TABLE_NAME +
                " WHERE " + SERIE_ID + " = ?";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c =db.rawQuery(sql, new String[]{serieId.toString()});

        List<Banner> banners = new ArrayList<Banner>();
        while(c.moveToNext()) {
            banners.add(get(c));
        }
        c.close();
        return banners;
    }

    /**
     * count() in SQL always yields one row, so the result is 0 when no banner belongs to the
     * series, rather than coming from the default below.
     */
    public int count(Long serieId) {
        String sql = "SELECT count(" + BANNER_ID + ") FROM " + TABLE_NAME +
                " WHERE " + SERIE_ID + " = ?";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c =db.rawQuery(sql, new String[]{serieId.toString()});

        int res = 0;
        if(c.moveToFirst()) {
            res = c.getInt(0);
            c.close();
        }
        return res;
    }

    /**
     * Removes all banners of the series, whatever their type.
     */
    public void deleteBySerieId(Long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME, SERIE_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Matches bannerPath, not the path column, and returns the first match or null.
     */
    public Banner getByPath(String file_path) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE "
                + BANNER_PATH + " = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{file_path});
        Banner banner = null;

        if (c.moveToFirst()) {
            banner = get(c);
        }
        c.close();
        return banner;
    }

    /**
     * Returns early on an empty list, so no database is opened. For banners 4 and 9, the clause
     * built is bannerId IN (4,9).
     */
    public void delete(List<Banner> bannersToDelete) {
        if(bannersToDelete.size() == 0)
            return;

        StringBuilder builder = new StringBuilder("(");

        boolean first = true;
        for(Banner banner: bannersToDelete) {
            if(!first) {
                builder.append(",");
            }
            first = false;
            builder.append(banner.getBannerId());
        }
        builder.append(")");

        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete(TABLE_NAME, BANNER_ID + " IN " + builder.toString(), null);
    }
}
