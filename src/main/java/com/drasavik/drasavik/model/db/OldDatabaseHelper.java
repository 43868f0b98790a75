/*
 * Gives read access to the legacy database file so its series, seasons, episodes and user can be
 * read, and lets the file be deleted afterwards. getHelper adds a holder and close removes one, so
 * the file stays open until the last holder closes it. The queries are plain SQL over the legacy
 * tables, and each copies the selected columns into the app's model objects field by field.
 */
package com.drasavik.drasavik.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the legacy drasavik.db and keeps its own reference count, separate from DatabaseHelper.
 */
public class OldDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "drasavik.db";
	/**
	 * Version handed to SQLiteOpenHelper. Because onCreate and onUpgrade are empty, opening the
	 * file never changes its tables.
	 */
	private static final int DATABASE_VERSION = 57;

	private static OldDatabaseHelper helper = null;
	private static final AtomicInteger usageCounter = new AtomicInteger(0);

	/**
	 * Kept for deleteDb, which deletes the file through it.
	 */
	private Context context;

	public static synchronized OldDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new OldDatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}
	
	public OldDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
    }

	/**
	 * Left empty, so this helper never creates or migrates tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Releases one holder. At zero the database closes, and the next getHelper builds a new
	 * instance.
	 */
	@Override
	public void close() {
		if (usageCounter.decrementAndGet() == 0) {
			super.close();
			helper = null;
		}
	}

	/**
	 * Releases this holder's reference, then removes the drasavik.db file through the Context.
	 */
	public void deleteDb() {
		close();
		context.deleteDatabase(DATABASE_NAME);
	}

	/**
	 * A count query returns exactly one row, so its first column holds the series count.
	 */
	public Integer countSerie() {
		Cursor countCursor = this.getReadableDatabase().rawQuery("select count(id) from serie", null);
		countCursor.moveToFirst();
		Integer count = countCursor.getInt(0);
		countCursor.close();
		return count;
	}

	public List<Season> getSeasons(Long serieId) {
		try {
			// serieId is concatenated into the SQL. A null serieId gives serie_id=null, which matches no
			// rows, and any failure returns an empty list.
			Cursor c = this.getReadableDatabase().rawQuery(
				"select id, seasonNumber from season WHERE serie_id=" + serieId, null);
			List<Season> seasons = new ArrayList<>();
			while (c.moveToNext()) {
				Season s = new Season();
				s.setId(c.getLong(0));
				s.setSeasonNumber(c.getInt(1));
				seasons.add(s);
			}
			c.close();
			return seasons;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Reads the episodes of one season. watched and notified are stored as integers, and any
	 * nonzero value maps to true. As in getSeasons, a failure prints its stack trace and returns
	 * an empty list.
	 */
	public List<Episode> getEpisodes(Long seasonId) {
		try {
			Cursor c = this.getReadableDatabase().rawQuery(
				"select id, episodeNumber, watched, notified from episode WHERE season_id=" + seasonId, null);
			List<Episode> episodes = new ArrayList<>();
			while (c.moveToNext()) {
				Episode e = new Episode();
				e.setId(c.getLong(0));
				e.setEpisodeNumber(c.getInt(1));
				e.setWatched(c.getInt(2) != 0);
				e.setNotified(c.getInt(3) != 0);
				episodes.add(e);
			}
			c.close();
			return episodes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Returns 0 when the query fails or gives no row.
	 */
	public int countUser() {
		try {
			Cursor countCursor = this.getReadableDatabase().rawQuery("select count(id) from user", null);
			if (countCursor.moveToFirst()) {
				Integer count = countCursor.getInt(0);
				countCursor.close();
				return count;
			}
		} catch (Exception e) {}
		return 0;
	}

	/**
	 * Reads only the first row the user query returns into a new User.
	 */
	public User getFirstUser() {
		Cursor c = this.getReadableDatabase().rawQuery(
			"select id, email, firstname, lastname, nickname from user", null);
		c.moveToFirst();
		User user = new User();
		user.setId(c.getLong(0));
		user.setEmail(c.getString(1));
		user.setFirstname(c.getString(2));
		user.setLastname(c.getString(3));
		user.setNickname(c.getString(4));
		c.close();
		return user;
	}

	/**
	 * Lists every series with its id, tvdbId, name and archive flag, where a nonzero value means
	 * archived. Unlike getSeasons, this method does not catch errors, so they reach the caller.
	 */
	public List<Serie> getAllSerie() {
		List<Serie> series = new ArrayList<>();
		Cursor c = this.getReadableDatabase().rawQuery(
				"select id, tvdbId, name, archive from serie", null);
		while (c.moveToNext()) {
			Serie s = new Serie();
			s.setId(c.getLong(0));
			s.setTvdbId(c.getString(1));
			s.setName(c.getString(2));
			s.setArchive(c.getInt(3) != 0);
			series.add(s);
		}
		c.close();
		return series;
	}
}
