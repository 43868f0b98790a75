/*
 * Gathers stateless helpers used across the app. The preference helpers share one private
 * preferences file, storing scalars directly and lists of longs as JSON arrays. Separate
 * preference files hold JSON caches of series, seasons and episodes, with each list stored as one
 * entry per numbered key. initImageLoader must configure the shared image loader once before it is
 * used. createSyncAccount makes sure an account exists and then passes it to addSyncAdapter for
 * scheduling. The remaining methods compute day and hour differences, sort watch lists, build
 * image URLs from a configuration, and format episode names and dates.
 */
package com.drasavik.drasavik;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavik.drasavik.model.WatchSerie;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Genre;
import com.drasavik.drasavik.model.db.Season;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Static helpers for image loading, the private "DRASAVIK" preferences, JSON caches in
 * preference files, sync setup and date arithmetic.
 */
public class Tools {

    /**
     * Request code passed to the error dialog; the result of the resolution comes back to the
     * calling activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Configures the shared ImageLoader singleton, so image loads made through getInstance()
     * depend on this having run first.
     */
    public static void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The memory cache is an LRU of 2 MB (2 * 1024 * 1024 bytes). The disk cache holds up to
        // 500 MB and 300 files, names each file by hashing the image URI, and scales images to at
        // most 1280x1280 before saving them.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(20)
                .diskCacheExtraOptions(1280, 1280, null)
                .diskCacheSize(500 * 1024 * 1024)
                .diskCacheFileCount(300)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();

        ImageLoader.getInstance().init(config);
        // Failed image loads show a grey placeholder
        ImageLoader.getInstance().setDefaultLoadingListener(new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Only ImageView targets get the placeholder; other views are left as they are.
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageResource(R.drawable.grey_rect);
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Returns true only when Play services report SUCCESS. On any other code it returns false, and
     * it shows the platform's error dialog only when the user can resolve the problem.
     */
    public static Boolean checkPlayServices(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            return false;
        }
        return true;
    }

    public static void sortWatchList(List<WatchSerie> watchSeries){
        // Sorts in place, earliest first-aired episode first. Entries that are null or have no
        // episode go last.
        Collections.sort(watchSeries, new Comparator<WatchSerie>() {
            public int compare(WatchSerie lhs, WatchSerie rhs) {
                // getFirstAired is dereferenced here, so it must be non-null whenever both entries
                // have an episode.
                if(lhs != null && rhs != null && lhs.getEpisode() != null && rhs.getEpisode() != null) {
                    return lhs.getEpisode().getFirstAired().compareTo(rhs.getEpisode().getFirstAired());
                }
                // Boolean.compare orders false before true, so an entry with an episode sorts
                // before one without. Two entries without episodes compare equal and keep their
                // relative order, because Collections.sort is stable.
                return Boolean.compare(lhs == null || lhs.getEpisode() == null, rhs == null || rhs.getEpisode() == null);
            }
        });
    }

    /**
     * Lays the text out in a TextView at most deviceWidth pixels wide with unlimited height.
     * Padding goes on the left, right and bottom but not the top, and textSize is in scaled
     * pixels.
     */
    public static int getTextHeight(Context context,CharSequence text,
                                     int textSize, int deviceWidth, Typeface typeFace, int padding){

        TextView tv=new TextView(context);
        tv.setPadding(padding,0, padding, padding);
        tv.setTypeface(typeFace);
        tv.setText(text, TextView.BufferType.SPANNABLE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // AT_MOST lets the text wrap at deviceWidth without forcing the full width, and
        // UNSPECIFIED lets the height grow to fit every line.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthSpec, heightSpec);
        return tv.getMeasuredHeight();
    }

    /**
     * Days from the start of the week (in the calendar's locale) to the given day: 0 on the first
     * day of the week, 6 on the last.
     */
    public static int getDayOfWeekIndex(Calendar day){
        // Adding 7 keeps the value non-negative. With Monday (2) as the first day, Sunday (1)
        // gives (1 - 2 + 7) % 7 = 6; with Sunday first, Tuesday (3) gives 2.
        return (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
    }

    /**
     * Day-of-year difference plus the length of each year in between. For example, Dec 31 (day
     * 365) to Jan 1 of the next year gives 1 - 365 + 365 = 1, and Dec 31 of a leap year (day 366)
     * 1 - 366 + 366 = 1. The result is negative when ed is before today.
     */
    public static int getDayDiff(Calendar today, Calendar ed){
        int res = ed.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
        GregorianCalendar calendar = new GregorianCalendar();
        // Only one of the two loops runs: this one when ed is in a later year, the next when ed is
        // in an earlier year. When the years are equal, the result is the plain day-of-year
        // difference.
        for (int year = today.get(Calendar.YEAR); year < ed.get(Calendar.YEAR); year++) {
            res += calendar.isLeapYear(year) ? 366 : 365;
        }
        for (int year = ed.get(Calendar.YEAR); year < today.get(Calendar.YEAR); year++) {
            res -= calendar.isLeapYear(year) ? 366 : 365;
        }
        return res;
    }


    /**
     * Values below 10 get a leading zero, so 7 gives "07" and 12 gives "12".
     */
    public static String twoDigits(Integer n) {
        return (n<10) ? ("0"+n) : n.toString();
    }

    /**
     * Joins the names with ", ", so ["Drama", "Comedy"] gives "Drama, Comedy"; an empty list gives
     * an empty string.
     */
    public static String getGenreString(List<String> genres){
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(String genre : genres) {
            if(!first)
                builder.append(", ");
            builder.append(genre);
            first = false;
        }
        return builder.toString();
    }

    /**
     * Same joining as getGenreString, applied to each Genre's name.
     */
    public static String getGenreStr(List<Genre> genres){
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(Genre genre : genres) {
            if(!first)
                builder.append(", ");
            builder.append(genre.getName());
            first = false;
        }
        return builder.toString();
    }

    /**
     * Deletes each season's episodes before the season itself, then the serie's actors and
     * banners, and the serie row last.
     */
    public static void deleteSerie(DatabaseHelper helper, Long serieId) {
        List<Season> seasons = helper.getSeasonDAO().getBySerie(serieId);
        for(Season season : seasons) {
            helper.getEpisodeDAO().deleteBySeasonId(season.getId());
            helper.getSeasonDAO().delete(season.getId());
        }
        helper.getActorDAO().deleteBySerieId(serieId);
        helper.getBannerDAO().deleteBySerieId(serieId);
        helper.getSerieDAO().delete(serieId);

    }


    /**
     * Every getPref*, setPrefValue, addPrefValue, resetPref and deletePrefValue call reads or
     * writes this one private preferences file.
     */
    private static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(
                "DRASAVIK", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys fall back to fixed defaults: false here, an empty string, 0 and 0 in the
     * getters below.
     */
    public static boolean getPrefBoolean(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(key, false);
    }

    public static String getPrefValue(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(key, "");
    }

    public static int getPrefInt(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(key, 0);
    }

    public static long getPrefLong(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(key, 0);
    }

    /**
     * A missing key parses as "[]" and gives an empty list; a stored value must be a JSON array of
     * numbers.
     */
    public static List<Long> getPrefLongArray(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        Gson gson = new Gson();
        String json = prefs.getString(key, "[]");
        java.lang.reflect.Type listType = new TypeToken<ArrayList<Long>>(){}.getType();
        return gson.fromJson(json, listType);
    }


    /**
     * Writes an empty JSON array instead of removing the key, so getPrefLongArray and addPrefValue
     * then see an empty list.
     */
    public static void resetPref(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, "[]");
        editor.apply();
    }

    /**
     * 0 doubles as "unset", so a missing key reads back as null rather than as a Date.
     */
    public static Date getPrefDate(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        Long value = prefs.getLong(key, 0);
        return value != 0 ? new Date(value) : null;
    }

    /**
     * Each setter returns the value it stored. apply updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public static int setPrefValue(Context context, String key, int value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
        return value;
    }

    public static long setPrefValue(Context context, String key, long value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
        return value;
    }

    /**
     * Reads the JSON list under key, appends the value and writes the list back. Duplicates are
     * not checked, so adding 5 twice to [3] stores [3,5,5].
     */
    public static Long addPrefValue(Context context, String key, Long value) {
        SharedPreferences prefs = getPrefs(context);
        Gson gson = new Gson();
        String json = prefs.getString(key, "[]");
        java.lang.reflect.Type listType = new TypeToken<ArrayList<Long>>(){}.getType();
        List<Long> series = gson.fromJson(json, listType);
        series.add(value);
        
        json = gson.toJson(series);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, json);
        editor.apply();
        return value;
    }

    public static Date setPrefValue(Context context, String key, Date value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the date as epoch milliseconds, the form getPrefDate reads back.
        editor.putLong(key, value.getTime());
        editor.apply();
        return value;
    }
    public static String setPrefValue(Context context, String key, String value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
        return value;
    }

    public static boolean setPrefValue(Context context, String key, boolean value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return value;
    }

    public static void deletePrefValue(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone, whatever their
     * times of day.
     */
    public static boolean sameDay(Date firstAired, Date today) {
        Calendar fa = new GregorianCalendar();
        fa.setTime(firstAired);

        Calendar t = new GregorianCalendar();
        t.setTime(today);

        return fa.get(Calendar.YEAR) == t.get(Calendar.YEAR) &&
                fa.get(Calendar.MONTH) == t.get(Calendar.MONTH) &&
                fa.get(Calendar.DAY_OF_MONTH) == t.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Hours from today to cal, rounded up. 90 minutes ahead is 5400 s, or 1.5 h, giving 2; 90
     * minutes behind is -1.5, giving -1. Milliseconds are dropped before the division.
     */
    public static int getHourDiff(Calendar today, Calendar cal) {
        int diff = (int)((cal.getTimeInMillis() - today.getTimeInMillis())/1000);
        float fdiff = diff / 3600f;
        return (int) Math.ceil(fdiff);
    }

    /**
     * Backdrops use index 1 of the size list through the three-argument overload, so that list
     * needs at least two entries.
     */
    public static String getBackdropPath(TmdbConfig config, String backdrop_path) {
        return getTmdbPath(config, config.getBackdropSizes(), backdrop_path);
    }

    /**
     * -2 picks the second-to-last size: with four sizes, that is index 2.
     */
    public static String getPosterPath(TmdbConfig config, String poster_path) {
        return getTmdbPath(config, config.getPosterSizes(), -2, poster_path);
    }

    public static String getStillPath(TmdbConfig config, String stillPath) {
        return getTmdbPath(config, config.getStillSizes(), -2, stillPath);
    }

    public static String getTmdbPath(TmdbConfig config, String[] qualities, String path) {
        return getTmdbPath(config, qualities, 1, path);
    }

    /**
     * The URL is the base URL, then the size segment, then the path; a null path returns null
     * without reading config.
     */
    public static String getTmdbPath(TmdbConfig config, String[] qualities, int quality, String path) {
        if(path == null)
            return null;

        // A negative quality counts from the end of the size list
        if(quality < 0)
            quality = Math.max(0, qualities.length + quality);

        // With a one-entry list, quality -2 clamps to index 0 instead of going negative.
        return config.getBaseUrl() + qualities[quality] + path;
    }

    /**
     * Returns the full localized weekday name in the resources' configured locale; a null date
     * gives an empty string.
     */
    public static String getDayOfWeek(Context context, Date date) {
        String day = "";
        if(date != null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, context.getResources().getConfiguration().locale);
        }

        return day;
    }

    /**
     * Reuses the first existing account of this type, or otherwise adds one with no password and
     * no extras. In both cases the account is then registered for sync.
     */
    public static void createSyncAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
        if(accounts.length == 0) {
            Account newAccount = new Account(
                    Constants.ACCOUNT, Constants.ACCOUNT_TYPE);
            accountManager.addAccountExplicitly(newAccount, null, null);

            addSyncAdapter(newAccount);
        }

        else {
            addSyncAdapter(accounts[0]);
        }
    }
    /**
     * Turns on global automatic sync, marks the account syncable for the authority, enables
     * automatic sync for it, and schedules a periodic sync with no extras every 86400 seconds,
     * which is one day.
     */
    public static void addSyncAdapter(Account account) {
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setIsSyncable(account,
                Constants.ACCOUNT_AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account,
                Constants.ACCOUNT_AUTHORITY, true);
        ContentResolver.addPeriodicSync(
                account,
                Constants.ACCOUNT_AUTHORITY,
                Bundle.EMPTY,
                86400);
    }

    /**
     * Stores the serie as JSON in its own preferences file, keyed by its id as a decimal string,
     * so caching the same id again overwrites the entry. getId must be non-null.
     */
    public static void cacheSerie(Context context, Serie serie) {
        SharedPreferences prefs = context.getSharedPreferences(
                "DRASAVIK-SERIE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        editor.putString(serie.getId().toString(), gson.toJson(serie));
        editor.apply();
    }

    /**
     * Returns null when nothing is cached for id; otherwise parses the JSON back into a Serie.
     */
    public static Serie getSerie(Context context, Long id) {
        SharedPreferences prefs = context.getSharedPreferences(
                "DRASAVIK-SERIE", Context.MODE_PRIVATE);
        String json = prefs.getString(id.toString(), null);
        Serie serie = null;
        if(json != null) {
            Gson gson = new Gson();
            serie = gson.fromJson(json, Serie.class);
        }
        return serie;
    }

    /**
     * Entry keys are the serie id and a dash, followed by the index that cacheObject appends:
     * serie 12 gives "12-0", "12-1" and so on.
     */
    public static void cacheSeasons(Context context, Long serieId, List<Season> seasons) {
        String prefStr = "DRASAVIK-SEASON";
        String key = serieId+"-";

        cacheObject(context, key, seasons, prefStr);
    }

    public static List<Season> getSeasons(Context context, Long serieId) {
        String prefStr = "DRASAVIK-SEASON";
        String key = serieId+"-";

        return getObjects(context, key, Season.class, prefStr);
    }


    /**
     * Keys also include the season id: serie 12, season 3 gives "12-3-0", "12-3-1" and so on, in a
     * separate preferences file.
     */
    public static void cacheEpisodes(Context context, Long serieId, Long seasonId, List<Episode> episodes) {
        String prefStr = "DRASAVIK-EPISODE";
        String key = serieId + "-" + seasonId + "-";

        cacheObject(context, key, episodes, prefStr);
    }


    public static List<Episode> getEpisodes(Context context, Long serieId, Long seasonId) {
        String prefStr = "DRASAVIK-EPISODE";
        String key = serieId + "-" + seasonId + "-";
        return getObjects(context, key, Episode.class, prefStr);
    }

    /**
     * Writes each object as JSON under key plus its index, starting at 0. All writes and removals
     * go through one editor and are applied together.
     */
    public static <T> void cacheObject(Context context, String key, List<T> objects, String prefStr) {
        SharedPreferences prefs = context.getSharedPreferences(prefStr, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        int i = 0;
        for(T o : objects) {
            editor.putString(key+i, gson.toJson(o));
            i++;
        }
        // Entries left from a longer list are removed, so getObjects stops at this list's end.
        while (prefs.contains(key + i)) {
            // With five entries cached before and three now, indexes 3 and 4 are removed here.
            editor.remove(key + i);
            i++;
        }
        editor.apply();
    }

    // Reads the objects stored under key0, key1, ... until the first missing index
    public static <T> List<T> getObjects(Context context, String key, Class<T> clazz, String prefStr) {
        SharedPreferences prefs = context.getSharedPreferences(prefStr, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<T> res = new ArrayList<T>();
        int i = 0;
        boolean isNotEnd;
        // The first missing index ends the loop, so an absent index 0 gives an empty list, and
        // entries after a gap are never read.
        do {
            String json = prefs.getString(key + i, null);
            isNotEnd = json != null;
            if(isNotEnd) {
                res.add(gson.fromJson(json, clazz));
            }
            i++;
        }while(isNotEnd);
        return res;

    }

    /**
     * Opens the system chooser for a send intent with a fixed recipient and subject; the chooser
     * title comes from a string resource.
     */
    public static void sendFeedback(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@feedback.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Drasavik - Android - Suggestion");
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.suggest)));
    }

    /**
     * Zero padding is on when the matching string resource equals "true". With both on, season 2
     * episode 5 passes "02" and "05" to the episode_full_name format; with both off, it passes "2"
     * and "5". Numbers of 10 and above are never padded.
     */
    public static String getEpisodeFullName(Context context, int seasonNumber, int episodeNumber) {
        boolean seasonFill = context.getString(R.string.episode_season_fill).equals("true");
        boolean episodeFill = context.getString(R.string.episode_zero_fill).equals("true");

        StringBuilder season = new StringBuilder();
        if(seasonFill && seasonNumber < 10)
            season.append("0");
        season.append(seasonNumber);
        StringBuilder episode = new StringBuilder();
        if(episodeFill && episodeNumber < 10)
            episode.append("0");
        episode.append(episodeNumber);

        return context.getString(R.string.episode_full_name, season.toString(), episode.toString());
    }

    public static String getEpisodeFullName(Context context, Episode episode) {
        return getEpisodeFullName(context, episode.getSeasonNumber(), episode.getEpisodeNumber());
    }

    /**
     * The pattern comes from a string resource and is applied in the default locale and time zone,
     * with a new formatter built on each call.
     */
    public static String formatDate(Activity activity, Calendar cal) {
        DateFormat df = new SimpleDateFormat(activity.getString(R.string.full_date_format));
        return  df.format(cal.getTime());
    }
}
