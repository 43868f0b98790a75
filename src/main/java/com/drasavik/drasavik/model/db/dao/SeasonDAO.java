/*
 * Maps Season objects to rows of the season table and back, on top of a SQLiteOpenHelper that the
 * caller supplies. The static methods create and drop the table and are meant for the helper's
 * lifecycle callbacks. The instance methods open the helper's database for each call. Writes go
 * through getValues, and each read turns a cursor row into a Season with get(Cursor).
 * createOrUpdate uses exist to choose between an insert and an update keyed on the id column.
 */
package com.drasavik.drasavik.model.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drasavik.drasavik.model.db.Season;

import java.util.ArrayList;
import java.util.List;

public class SeasonDAO {

	private static String TABLE_NAME = "season"; 
	private static String ID = "id";
	private static String SEASON_NUMBER = "seasonNumber";
	private static String STATUS = "status";
	private static String EPISODE_COUNT = "episodeCount";
	private static String EPISODE_AIR_COUNT = "episodeAirCount";
	private static String POSTER = "poster";
	private static String SERIE_ID = "serieId";
	
	
	/**
	 * The order of this array must match the index-based column types in createTable: index 0 is
	 * the primary key, and index 6 is the series reference.
	 */
	private static String COLUMNS[] = {ID, SEASON_NUMBER, STATUS,
										EPISODE_COUNT, EPISODE_AIR_COUNT,
										POSTER, SERIE_ID};
	
	final SQLiteOpenHelper helper;
	
	public SeasonDAO(SQLiteOpenHelper helper){
		this.helper = helper;
	}
	
	public static void createTable(SQLiteDatabase db){
		String[] columns = COLUMNS;
		// Because the id is declared INTEGER PRIMARY KEY, SQLite assigns it when an insert omits
		// it.
		String createTableStr =	"CREATE TABLE " + TABLE_NAME 
										+ " (" 
										+ columns[0] + " INTEGER PRIMARY KEY, " 
										+ columns[1] + " INTEGER, "
										+ columns[2] + " TEXT, "
										+ columns[3] + " INTEGER, "
										+ columns[4] + " INTEGER, "
										+ columns[5] + " TEXT, "
										+ columns[6] + " INTEGER)";
		db.execSQL(createTableStr);
	}
	
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}


	public static void deleteTable(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	
	/**
	 * Only non-null fields are put, so on update a null field leaves its column as it was. On
	 * insert that column stays NULL. A season with a null id is inserted without an id, and SQLite
	 * picks one.
	 */
	private ContentValues getValues(Season season){
		ContentValues values = new ContentValues();
		if(season.getId() != null){
			values.put(ID, season.getId());
		}
		if(season.getSeasonNumber() != null){
			values.put(SEASON_NUMBER, season.getSeasonNumber());
		}
		if(season.getStatus() != null){
			values.put(STATUS, season.getStatus());
		}
		if(season.getEpisodeCount() != null){
			values.put(EPISODE_COUNT, season.getEpisodeCount());
		}
		if(season.getEpisodeAirCount() != null){
			values.put(EPISODE_AIR_COUNT, season.getEpisodeAirCount());
		}
		if(season.getPoster() != null){
			values.put(POSTER, season.getPoster());
		}
		if(season.getSerieId() != null){
			values.put(SERIE_ID, season.getSerieId());
		}
		return values;
	}
	

		
	/**
	 * Reads the row the cursor is currently on, so the caller must have positioned it already.
	 * Columns are looked up by name, so the order of columns in the query does not matter.
	 */
	public Season get(Cursor c) {
		Season season = new Season();
		season.setId(c.getLong(c.getColumnIndex(ID)));
		season.setSeasonNumber(c.getInt(c.getColumnIndex(SEASON_NUMBER)));
		season.setStatus(c.getString(c.getColumnIndex(STATUS)));
		season.setEpisodeCount(c.getInt(c.getColumnIndex(EPISODE_COUNT)));
		season.setEpisodeAirCount(c.getInt(c.getColumnIndex(EPISODE_AIR_COUNT)));
		season.setPoster(c.getString(c.getColumnIndex(POSTER)));
		season.setSerieId(c.getLong(c.getColumnIndex(SERIE_ID)));
		return season;
	}

	public Season get(long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selectQuery = 	"SELECT  * FROM " 
											+ TABLE_NAME 
											+ " WHERE " 
											+ ID 
											+ " = " 
											+ id;
		Cursor c = db.rawQuery(selectQuery, null);
		Season season = null;
		// When no row has that id, the method returns null.
		if (c.moveToFirst()){
			season = get(c);
		}
		
		c.close();
		return season;
	}
	
	
	public List<Season> getAll() {
		SQLiteDatabase db = helper.getReadableDatabase();

		List<Season> seasons = new ArrayList<Season>();
		
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
		
        // A fresh cursor starts before the first row, so moveToNext visits every row, starting
        // with the first.
        while (c.moveToNext()) {
            seasons.add(get(c));
        }
        c.close();
        return seasons;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllCursor() {
		SQLiteDatabase db = helper.getReadableDatabase();

		return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
	}

	/**
	 * An update happens only when the id is set and that row exists. Otherwise the season is
	 * inserted. A season with id 7 that is not yet in the table is inserted with id 7, because
	 * getValues keeps the id.
	 */
	public Season createOrUpdate(Season season) {
		if(season.getId() != null && exist(season.getId())) {
			update(season);
		} else {
			season = create(season);
        }
		return season;
	}

	public boolean exist(Long id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String selectQuery = 	"SELECT  * FROM " 
															+ TABLE_NAME 
															+ " WHERE " 
															+ ID 
															+ " = ?";
		// The id is passed as a bound argument, so a null id throws here, before the query runs.
		Cursor c = db.rawQuery(selectQuery, new String[]{id.toString()});
		int res = c.getCount();
		c.close();
		return res != 0;
	}
	
	public int count(){
		Cursor c = getAllCursor();
		int res = c.getCount();
		c.close();
		return res;
	}

	public Season create(Season season) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = getValues(season);
		// The id that insert returns, or -1 if the insert fails, is written back into the same
		// Season object.
		long id = db.insert(TABLE_NAME, null, values);
		season.setId(id);
		return season;
	}
	
	public void update(Season season) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = getValues(season);
        db.update(
        				TABLE_NAME, 
        				values, 
        				ID + " = ?", 
        				new String[]{String.valueOf(season.getId())}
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

	

	public List<Season> getBySerie(Long id) {
		List<Season> res = new ArrayList<Season>();
		// Returns the seasons of one series in ascending season-number order.
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + SERIE_ID + " = ? ORDER BY " + SEASON_NUMBER;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] {id.toString()});
		while (c.moveToNext()) {
			res.add(get(c));
        }
		c.close();
		return res;
	}
	
	public int count(Long serieId) {
		int res = 0;
		String sql = "SELECT count(" + ID + ") FROM " + TABLE_NAME + " WHERE " + SERIE_ID + " = ?";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] {serieId.toString()});
		// A count aggregate always returns one row, so res becomes the count, which is 0 when the
		// series has no seasons.
		if (c.moveToFirst()) {
			res = c.getInt(0);
        }
		c.close();
		return res;
	}
	
	public void delete(List<Season> seasonsToDelete) {
		// An empty list deletes nothing and never opens the database.
		if(seasonsToDelete.size() != 0) {
			StringBuilder builder = new StringBuilder();
			builder.append("(");
			boolean first = true;
			for (Season season : seasonsToDelete) {
				if(!first) {
					builder.append(",");
				}
				first = false;
				// The ids are joined into a literal list, so seasons with ids 3, 8 and 12 give the
				// clause "id IN (3,8,12)" with no bound arguments.
				builder.append(season.getId());
			}
			builder.append(")");
			SQLiteDatabase db = helper.getWritableDatabase();
	        db.delete(	
	        				TABLE_NAME,
	        				ID + " IN " + builder.toString(),
	        				null
	        );
		}
	}

}
