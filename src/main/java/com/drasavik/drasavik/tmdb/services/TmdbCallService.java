/*
 * Fetches TV show data from TMDB, trending and anticipated lists from Trakt, and airs times from
 * TVDB, stores it through DatabaseHelper and reports the outcome on the EventBus. Each handle
 * method opens its own DatabaseHelper and closes it in finally. The list handlers post
 * SearchEvents, while handleSerie syncs one show with its actors, images, seasons and episodes,
 * and handleMigrate replays that sync for every show of the old database. Every TMDB request
 * passes through the static CallBlocker: checkDate runs before execute, and getResponse records
 * the rate-limit headers afterwards. The static currentCall and stopRunning let cancel() abort a
 * request in flight and silence the error of a handler that was stopped.
 */
package com.drasavik.drasavik.tmdb.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.drasavik.drasavik.Constants;
import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.events.SerieEvent;
import com.drasavik.drasavik.events.VideoEvent;
import com.drasavik.drasavik.events.tmdb.MigrateEvent;
import com.drasavik.drasavik.events.tmdb.SearchEvent;
import com.drasavik.drasavik.model.db.Actor;
import com.drasavik.drasavik.model.db.Banner;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Genre;
import com.drasavik.drasavik.model.db.OldDatabaseHelper;
import com.drasavik.drasavik.model.db.Season;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.model.db.User;
import com.drasavik.drasavik.model.firebase.FirebaseHelper;
import com.drasavik.drasavik.model.provider.SerieContentProvider;
import com.drasavik.drasavik.tmdb.TmdbTransform;
import com.drasavik.drasavik.tmdb.models.ActorResponse;
import com.drasavik.drasavik.tmdb.models.ConfigResponse;
import com.drasavik.drasavik.tmdb.models.FindResponse;
import com.drasavik.drasavik.tmdb.models.GenreResponse;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.models.SeasonResponse;
import com.drasavik.drasavik.tmdb.models.TmdbImage;
import com.drasavik.drasavik.tmdb.models.TmdbSerie;
import com.drasavik.drasavik.tmdb.models.TrendingResponse;
import com.drasavik.drasavik.tmdb.models.TvdbAirsTime;
import com.drasavik.drasavik.tmdb.models.TvdbLoginRequest;
import com.drasavik.drasavik.tmdb.models.TvdbToken;
import com.drasavik.drasavik.tmdb.models.VideoResponse;
import com.drasavik.drasavik.tmdb.rest.TmdbApi;
import com.drasavik.drasavik.tmdb.rest.TraktAPI;
import com.drasavik.drasavik.tmdb.rest.Tvdb;
import com.drasavik.drasavik.utils.NotificationUtils;
import com.drasavik.drasavik.utils.SerieHelper;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Headers;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class TmdbCallService {

	private static final String TAG = TmdbCallService.class.getSimpleName();
	private final Context context;
	/**
	 * True when the device language is "en"; when false, empty overviews and episode names are
	 * filled from a second request made without the device language.
	 */
	private final boolean isEn;
	/**
	 * Built lazily by getTvdbApi, which also logs in once and fills tvdbToken.
	 */
	private Tvdb tvdbApi = null;
	private TraktAPI traktApi = null;
	/**
	 * Holds "Bearer " followed by the login token, and is sent with each airs time request.
	 */
	private String tvdbToken;
	/**
	 * Static so the rate-limit state outlives each service instance and is shared by all of them.
	 */
	private static final CallBlocker blocker = new CallBlocker();
	/**
	 * Set only by call(), so cancel() can abort only requests made through call() or callAndGet;
	 * requests executed directly are not recorded.
	 */
	private static Call<?> currentCall = null;
	/**
	 * Set by cancel() and cleared at the start of most list handlers; while set, their loops
	 * return early and their caught exceptions are neither logged nor reported.
	 */
	private static boolean stopRunning = false;

	/**
	 * Runs Call.cancel() on a background thread, away from the thread that invoked cancel().
	 */
	private static class CancelTask extends AsyncTask<Call, Void, Void> {

		@Override
		protected Void doInBackground(Call... params) {
			Call call = params[0];
			if (call != null) {
				call.cancel();
			}
			return null;
		}
	}

	/**
	 * The flag is raised before the cancel so that, when the aborted execute throws in the
	 * handler, its catch already sees stopRunning and posts no error event.
	 */
	public static void cancel() {
		stopRunning = true;
		if (currentCall != null) {
			new CancelTask().execute(currentCall);
			currentCall = null;
		}
	}

	/**
	 * The language is read once here, so a locale change later is not seen by this instance.
	 */
	public TmdbCallService(Context context) {
		this.context = context;
		isEn = context.getResources().getConfiguration().locale.getLanguage().equals("en");
	}

	/**
	 * Loads the single stored image configuration, or starts an empty one; when there is none or
	 * forceReset is set, it fetches the TMDB configuration and copies the base URLs and the five
	 * size lists into arrays. Failures are only logged, so the caller carries on with the old or
	 * missing config.
	 */
	void handleActionConfig(boolean forceReset) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		try {
			TmdbConfig config;
			List<TmdbConfig> configs = helper.getTmdbConfigDAO().getAll();
			// Only the first stored row is used.
			if (configs.size() > 0) {
				config = configs.get(0);
			} else {
				config = new TmdbConfig();
				// With nothing stored the request is made even when the caller did not ask for a
				// reset.
				forceReset = true;
			}
			if (forceReset) {
				blocker.checkDate();
				ConfigResponse rest = getResponse(getTmdbApi().getConfig().execute());

				config.setBaseUrl(rest.getImages().getBase_url());
				config.setSecureBaseUrl(rest.getImages().getSecure_base_url());
				List<String> backdropSizes = rest.getImages().getBackdrop_sizes();
				config.setBackdropSizes(backdropSizes.toArray(new String[backdropSizes.size()]));
				List<String> logoSizes = rest.getImages().getLogo_sizes();
				config.setLogoSizes(logoSizes.toArray(new String[logoSizes.size()]));
				List<String> posterSizes = rest.getImages().getPoster_sizes();
				config.setPosterSizes(posterSizes.toArray(new String[posterSizes.size()]));
				List<String> stillSizes = rest.getImages().getStill_sizes();
				config.setStillSizes(stillSizes.toArray(new String[stillSizes.size()]));
				List<String> profileSizes = rest.getImages().getProfile_sizes();
				config.setProfileSizes(profileSizes.toArray(new String[profileSizes.size()]));

				helper.getTmdbConfigDAO().createOrUpdate(config);
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't insert config", e);
		} finally {
			helper.close();
		}
	}

	/**
	 * Resets the stop flag, runs the search for one page, completes each result through
	 * serializeSearchResult without caching it, and posts the response with the query text.
	 */
	void handleActionSearch(String text, int page) {
		stopRunning = false;
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		try {
			SearchResponse searchResponse = callAndGet(getTmdbApi().search(text, page));
			TmdbConfig config = helper.getConfig();

			// A null body posts no event at all, neither results nor an error.
			if (searchResponse != null) {
				serializeSearchResult(helper, config, searchResponse, false);
				EventBus.getDefault().post(new SearchEvent(searchResponse, text));
			}
		} catch (Exception e) {
			if (!stopRunning) {
				Log.e(TAG, "error searching " + text, e);
				EventBus.getDefault().post(new SearchEvent());
			}
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Same flow as the search, with TMDB discover filters; each date bound is sent as yyyy-MM-dd
	 * (e.g. the fifth of March of a year becomes YYYY-03-05) or as null when not given. The posted
	 * event carries the original filters alongside the results.
	 */
	void handleDiscover(final Calendar firstAirDateMax, final Calendar firstAirDateMin, final List<Long> genres, final List<Long> networks, int page) {
		stopRunning = false;
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String maxStr = null;
			if (firstAirDateMax != null) {
				maxStr = df.format(firstAirDateMax.getTime());
			}
			String minStr = null;
			if (firstAirDateMin != null) {
				minStr = df.format(firstAirDateMin.getTime());
			}

			SearchResponse searchResponse = callAndGet(getTmdbApi().discover(maxStr, minStr, genres, networks, page));
			TmdbConfig config = helper.getConfig();

			if (searchResponse != null) {
				serializeSearchResult(helper, config, searchResponse, false);
				SearchEvent.AdvancedParameters parameter = new SearchEvent.AdvancedParameters(genres, networks, firstAirDateMax, firstAirDateMin);
				EventBus.getDefault().post(new SearchEvent(searchResponse, parameter));
			}
		} catch (Exception e) {
			if (!stopRunning) {
				Log.e(TAG, "error in discover", e);
				EventBus.getDefault().post(new SearchEvent());
			}
		}
		finally {
			helper.close();
		}
	}

	/**
	 * With sendCache on page 1, the cached trending rows are posted first (last flag true) with
	 * placeholder totals of 100 pages and 1000 results; the Trakt page is then fetched, each show
	 * resolved to a result and posted again with the flag false.
	 */
	void handleTrending(int page, boolean sendCache) {
		stopRunning = false;
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		List<SearchResponse.SearchResult> result = null;
		if (sendCache && page == 1) {
			result = helper.getTrendDAO().getAll(true);
			if (result.size() > 0) {
				SearchResponse searchResponse = new SearchResponse();
				searchResponse.setTotal_pages(100);
				searchResponse.setPage(1);
				searchResponse.setTotal_results(1000);
				searchResponse.setResults(result);
				EventBus.getDefault().post(new SearchEvent(SearchEvent.SearchEventType.TRENDING, searchResponse, true));
			}
		}
		try {
			// Trakt requests go through call(), so they may wait in checkDate, but their headers
			// never reach blocker.update, so they leave the TMDB rate state unchanged.
			Response<List<TrendingResponse>> response = call(getTraktApi().getTrends(page));
			// Paging comes from the response headers; a missing header makes Integer.parseInt
			// throw, which lands in the catch below.
			int currentPage = Integer.parseInt(response.headers().get("X-Pagination-Page"));
			int totalPage = Integer.parseInt(response.headers().get("X-Pagination-Page-Count"));
			int totalCount = Integer.parseInt(response.headers().get("X-Pagination-Item-Count"));
			List<TrendingResponse> trendings = response.body();

			TmdbConfig config = helper.getConfig();
			SearchResponse searchResponse = new SearchResponse(); //we re-create a searchResponse manually
			searchResponse.setTotal_pages(totalPage);
			searchResponse.setPage(currentPage);
			searchResponse.setTotal_results(totalCount);
			searchResponse.setResults(new ArrayList<SearchResponse.SearchResult>());
			// Each show that is not followed costs one extra TMDB request in
			// getSearchResultFromId, so a page of 10 unknown shows makes 11 requests.
			for (TrendingResponse res : trendings) {
				if (stopRunning) {
					// A stop in the middle leaves the cache untouched and posts nothing; finally
					// still closes the helper.
					return;
				}
				// Shows with no TMDB id are left out, as in the anticipated list.
				if (res.getShow().getIds().getTmdb() != null) {
					Long id = res.getShow().getIds().getTmdb();
					SearchResponse.SearchResult searchResult = getSearchResultFromId(helper, config, searchResponse, id);
					searchResponse.getResults().add(searchResult);
				}
			}
			// Only the first page is cached: old rows with the same flag are deleted before the
			// new list is written.
			if (page == 1) {
				helper.getTrendDAO().deleteAll(true);
				for (SearchResponse.SearchResult res : searchResponse.getResults()) {
					helper.getTrendDAO().create(res, true);
				}
			}
			EventBus.getDefault().post(new SearchEvent(SearchEvent.SearchEventType.TRENDING, searchResponse, false));
		} catch (Exception e) {
			if (!stopRunning) {
				Log.e(TAG, "error getting trending", e);
				// The error event is sent only when cached rows were requested and none were
				// shown; with sendCache false a failure posts nothing.
				if (sendCache && (result == null || result.size() == 0)) {
					EventBus.getDefault().post(new SearchEvent());
				}
			}
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Builds one result for a TMDB show id. A show already stored locally is filled from the
	 * database without any request and marked followed; otherwise the small TMDB record is fetched
	 * and marked not followed. The local path leaves original language, origin country and
	 * popularity unset.
	 */
	private SearchResponse.SearchResult getSearchResultFromId(DatabaseHelper helper, TmdbConfig config, SearchResponse searchResponse, long id) throws IOException {
		Serie s = helper.getSerieDAO().get(id);
		SearchResponse.SearchResult searchResult = searchResponse.newSearchResult();
		if (s == null) {
			TmdbSerie res = callAndGet(getTmdbApi().getSmallSerie(id));
			searchResult.setFirst_air_date(res.getFirst_air_date());
			searchResult.setOriginal_language(res.getOriginal_language());
			searchResult.setId(res.getId());
			searchResult.setPoster_path(Tools.getPosterPath(config, res.getPoster_path()));
			searchResult.setBackdrop_path(Tools.getBackdropPath(config, res.getBackdrop_path()));
			searchResult.setFollowed(false);
			StringBuilder stringBuilder = new StringBuilder();
			boolean isFirst = true;
			//comma separated genres !
			for (GenreResponse.Genre g : res.getGenres()) {
				if (!isFirst) {
					stringBuilder.append(", ");
				}
				isFirst = false;
				stringBuilder.append(g.getName());
			}
			searchResult.setGenres(stringBuilder.toString());
			searchResult.setName(res.getName());
			searchResult.setOrigin_country(res.getOrigin_country());
			searchResult.setOriginal_name(res.getOriginal_name());
			searchResult.setOverview(res.getOverview());
			searchResult.setPopularity(res.getPopularity());
			searchResult.setVote_average(res.getVote_average());
			searchResult.setVote_count(res.getVote_count());
		} else {
			searchResult.setFirst_air_date(s.getFirstAired());
			searchResult.setId(s.getId());
			searchResult.setPoster_path(Tools.getPosterPath(config, s.getDefaultPoster()));
			searchResult.setBackdrop_path(Tools.getBackdropPath(config, s.getDefaultFanart()));
			searchResult.setFollowed(true);
			searchResult.setGenres(s.getGenres());
			searchResult.setName(s.getName());
			searchResult.setOriginal_name(s.getOriginalName());
			searchResult.setOverview(s.getOverview());
			searchResult.setVote_average(s.getRating());
			searchResult.setVote_count(s.getRatingCount());
		}
		return searchResult;
	}

	/**
	 * The cache is read whenever fromCache is set but posted only for page 1, with the same
	 * placeholder totals as trending.
	 */
	void handlePopular(int page, boolean fromCache) {
		stopRunning = false;
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		List<SearchResponse.SearchResult> result = null;
		if (fromCache) {
			result = helper.getTrendDAO().getAll(false);
			if (page == 1 && result.size() > 0) {
				SearchResponse searchResponse = new SearchResponse();
				searchResponse.setTotal_pages(100);
				searchResponse.setPage(1);
				searchResponse.setTotal_results(1000);
				searchResponse.setResults(result);
				EventBus.getDefault().post(new SearchEvent(SearchEvent.SearchEventType.POPULAR, searchResponse, true));
			}
		}
		try {
			SearchResponse searchResponse = callAndGet(getTmdbApi().popular(page));
			TmdbConfig config = helper.getConfig();

			if (searchResponse != null) {
				// Page 1 clears the cached rows, and serializeSearchResult then writes each result
				// back, so the cache holds the latest first page.
				if (page == 1) {
					helper.getTrendDAO().deleteAll(false);
				}
				serializeSearchResult(helper, config, searchResponse, page == 1);
				EventBus.getDefault().post(new SearchEvent(SearchEvent.SearchEventType.POPULAR, searchResponse, false));
			}
		} catch (Exception e) {
			if (!stopRunning) {
				Log.e(TAG, "error getting popular", e);
				// A later page's failure is always told: only page 1 can have shown the cache.
				if (page > 1 || fromCache && (result == null || result.size() == 0)) {
					EventBus.getDefault().post(new SearchEvent());
				}
			}
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Unlike trending, a non-empty cache on page 1 is posted and the method returns without any
	 * request, so that cache is only refreshed when it is empty or the cache is not asked for.
	 */
	void handleAnticipating(int page, boolean fromCache) {
		stopRunning = false;
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		List<SearchResponse.SearchResult> result = null;
		if (fromCache && page == 1) {
			// Uses its own flag pair, separate from the trending and popular rows; the same pair
			// is used below to delete and to write.
			result = helper.getTrendDAO().getAll(false, true);
			if (result.size() > 0) {
				SearchResponse searchResponse = new SearchResponse();
				searchResponse.setTotal_pages(100);
				searchResponse.setPage(1);
				searchResponse.setTotal_results(1000);
				searchResponse.setResults(result);
				EventBus.getDefault().post(new SearchEvent(SearchEvent.SearchEventType.WAITING, searchResponse, true));
				return;
			}
		}
		try {
			Response<List<TrendingResponse>> response = call(getTraktApi().getAnticipated(page));
			int currentPage = Integer.parseInt(response.headers().get("X-Pagination-Page"));
			int totalPage = Integer.parseInt(response.headers().get("X-Pagination-Page-Count"));
			int totalCount = Integer.parseInt(response.headers().get("X-Pagination-Item-Count"));
			List<TrendingResponse> trendings = response.body();

			TmdbConfig config = helper.getConfig();
			SearchResponse searchResponse = new SearchResponse(); //we re-create a searchResponse manually
			searchResponse.setTotal_pages(totalPage);
			searchResponse.setPage(currentPage);
			searchResponse.setTotal_results(totalCount);
			searchResponse.setResults(new ArrayList<SearchResponse.SearchResult>());
			for (TrendingResponse res : trendings) {
				if (stopRunning) {
					return;
				}
				if (res.getShow().getIds().getTmdb() != null) {
					Long id = res.getShow().getIds().getTmdb();
					SearchResponse.SearchResult searchResult = getSearchResultFromId(helper, config, searchResponse, id);
					searchResponse.getResults().add(searchResult);
				}
			}
			if (page == 1) {
				helper.getTrendDAO().deleteAll(false, true);
				for (SearchResponse.SearchResult res : searchResponse.getResults()) {
					helper.getTrendDAO().create(res, false, true);
				}
			}
			EventBus.getDefault().post(new SearchEvent(SearchEvent.SearchEventType.WAITING, searchResponse, false));
		} catch (Exception e) {
			if (!stopRunning) {
				Log.e(TAG, "error getting trending", e);
				// Past the early return, a page 1 request from cache can only reach here with an
				// empty cache; any later page requested from cache has a null result and also
				// posts the error.
				if (fromCache &&(result == null || result.size() == 0)) {
					EventBus.getDefault().post(new SearchEvent());
				}
			}
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Fetches shows similar to the given one and posts them with that show's id so the receiver
	 * knows which show they belong to.
	 */
	void handleSimilar(Long id, int page) {
		stopRunning = false;
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		try {
			SearchResponse searchResponse = callAndGet(getTmdbApi().similar(id, page));
			TmdbConfig config = helper.getConfig();

			if (searchResponse != null) {
				serializeSearchResult(helper, config, searchResponse, false);
				EventBus.getDefault().post(new SearchEvent(searchResponse, id));
			}
		} catch (Exception e) {
			if (!stopRunning) {
				Log.e(TAG, "error getting similar", e);
				EventBus.getDefault().post(new SearchEvent());
			}
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Completes results in place: image paths become full URLs through the config, genre ids
	 * become a genre string and the followed flag comes from the local Serie table. A failure on
	 * one item is logged and the loop moves to the next, so a bad row does not drop the list; with
	 * saveToDB the row is also stored with the popular flag.
	 */
	private void serializeSearchResult(DatabaseHelper helper, TmdbConfig config, SearchResponse searchResponse, boolean saveToDB) {
		for (SearchResponse.SearchResult s : searchResponse.getResults()) {
			try {
				s.setBackdrop_path(Tools.getBackdropPath(config, s.getBackdrop_path()));
				s.setPoster_path(Tools.getPosterPath(config, s.getPoster_path()));
				List<Genre> genre = helper.getGenreFromIds(s.getGenre_ids());
				s.setGenres(Tools.getGenreStr(genre));
				s.setFollowed(helper.getSerieDAO().exist(s.getId()));
				if (saveToDB) {
					helper.getTrendDAO().create(s, false);
				}
			} catch (Exception e1) {
				Log.e(TAG, "can't query for exist id " + s.getId(), e1);
			}
		}
	}

	/**
	 * Fetches the genre list unless genres are already stored and no refresh is asked for; each
	 * genre is written with its TMDB id and name.
	 */
	void handleGetGenres(boolean refresh) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		try {
			if (!refresh && helper.getGenreDAO().count() > 0) {
				return;
			}
			blocker.checkDate();
			GenreResponse genreResponse = getResponse(getTmdbApi().getGenreList().execute());
			for (GenreResponse.Genre g : genreResponse.getGenres()) {
				final Genre genre = new Genre();
				genre.setId(g.getId());
				genre.setName(g.getName());
				helper.getGenreDAO().createOrUpdate(genre);
			}
		} catch (Exception e) {
			// The exception is not passed to the log, so only this message is recorded.
			Log.e(TAG, "Can't retrieve genre from tmdb");
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Full sync of one show: it is marked synchronizing and announced, then the detailed record,
	 * the English overview fallback, the airs time, actors, backdrops, posters and seasons with
	 * their episodes are copied in that order. The finally block always clears the flag, saves,
	 * notifies the content URI, posts UPDATED and refreshes the widget, while any exception still
	 * reaches the caller.
	 */
	public void handleSerie(Long serieId) throws Exception {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		Serie serie = null;
		try {
			TmdbApi api = getTmdbApi();
			// Built without the device language; used only for the English fallbacks below.
			TmdbApi enApi = getTmdbApi(false);
			serie = helper.getSerieDAO().get(serieId);
			if (serie == null) {
				serie = new Serie();
				serie.setId(serieId);
			}
			TmdbConfig config = helper.getConfig();

			//Mark the object for synchronization (the UI will change)
			serie.setInError(false);
			serie.setSynchronizing(true);
			// Saved before the first request so a show that is new locally already has a row while
			// it syncs.
			helper.getSerieDAO().createOrUpdate(serie);
			EventBus.getDefault().post(new SerieEvent(SerieEvent.SerieEventType.BEGIN_SYNCHRO, serieId));

			blocker.checkDate();
			TmdbSerie tmdbSerie = getResponse(api.getSerie(serieId).execute());
			TmdbTransform.copy(context, serie, tmdbSerie);
			helper.getSerieDAO().update(serie);

			// if overview is empty, try to get the one in english
			if (!isEn && "".equals(serie.getOverview())) {
				blocker.checkDate();
				TmdbSerie enSerie = getResponse(enApi.getSmallSerie(serieId).execute());
				serie.setOverview(enSerie.getOverview());
			}

			// The airs time must be known before copySeason, because getEpisodeAirTime merges it
			// into each episode date.
			if (serie.getTvdbId() != null && !"".equals(serie.getTvdbId())) {
				serie.setAirsTime(getAirsTime(serie.getTvdbId()));
				// Stored at once too: NotificationUtils reads it from the database.
				helper.getSerieDAO().update(serie);
			}
			copyActors(helper, tmdbSerie);

			List<TmdbImage> images;
			// A show without image data gets an empty list, which makes copyImages delete every
			// stored banner of that type.
			if (tmdbSerie.getImages() != null && tmdbSerie.getImages().getBackdrops() != null) {
				images = tmdbSerie.getImages().getBackdrops();
			} else {
				images = new ArrayList<>();
			}
			copyImages(helper, serie, "backdrop", config, images);

			if (tmdbSerie.getImages() != null && tmdbSerie.getImages().getPosters() != null) {
				images = tmdbSerie.getImages().getPosters();
			} else {
				images = new ArrayList<>();
			}
			copyImages(helper, serie, "poster", config, images);

			copySeason(helper, serie, tmdbSerie, api, enApi);
			// The overview (when no airs time was looked up) and this date are set after the
			// updates above and are persisted by the update in finally.
			serie.setLastUpdate(new Date());
		} finally {
			if (serie != null) {
				serie.setSynchronizing(false);
				helper.getSerieDAO().update(serie);
			}
			// Observers of this show's row are told, e.g. for show 42 the URI is the provider
			// content URI followed by "/42".
			Uri uri = Uri.parse(SerieContentProvider.CONTENT_URI + "/" + serieId);
			context.getContentResolver().notifyChange(uri, null, false);
			EventBus.getDefault().post(new SerieEvent(SerieEvent.SerieEventType.UPDATED, serieId));
			helper.close();
			SerieHelper.notifyWidget(context);
		}
	}

	/**
	 * Records the request so cancel() can abort it, waits in checkDate if the rate limit is nearly
	 * used up, and clears the record on success and on failure, rethrowing the failure.
	 */
	private <T> Response<T> call(Call<T> call) throws IOException {
		currentCall = call;
		try {
			blocker.checkDate();
			Response<T> response = call.execute();
			currentCall = null;
			return response;
		} catch (Exception e) {
			currentCall = null;
			throw e;
		}
	}

	/**
	 * Executes through call(), then records the rate-limit headers and returns the body.
	 */
	private <T> T callAndGet(Call<T> call) throws IOException {
		return getResponse(call(call));
	}

	/**
	 * Both rate-limit headers must be present: parsing a missing one throws before the body is
	 * returned, so the caller's catch runs.
	 */
	private <T> T getResponse(Response<T> response) {
		blocker.update(response.headers());
		return response.body();
	}

	/**
	 * Reconciles stored seasons with the TMDB list by id. A matched season is updated and its
	 * episodes resynced; stored seasons with no match are collected for deletion; unmatched TMDB
	 * seasons are created, except season 0 and unnumbered ones. Matched entries are removed from
	 * the set with the very objects taken from the list, so the set ends up holding only new
	 * seasons.
	 */
	private void copySeason(DatabaseHelper helper, Serie serie, TmdbSerie tmdbSerie, TmdbApi api, TmdbApi enApi) throws Exception {
		Long serieId = serie.getId();
		List<Season> seasons = helper.getSeasonDAO().getBySerie(serieId);
		List<Season> seasonToDelete = new ArrayList<>();
		List<TmdbSerie.TmdbSeason> lightSeasons;
		if (tmdbSerie.getSeasons() != null) {
			lightSeasons = tmdbSerie.getSeasons();
		} else {
			lightSeasons = new ArrayList<>();
		}
		Set<TmdbSerie.TmdbSeason> lightSeasonSet = new HashSet<>(lightSeasons);

		//first pass to delete and update season
		for (Season season : seasons) {
			boolean hasBeenFound = false;
			for (TmdbSerie.TmdbSeason lightSeason : lightSeasons) {
				if (season.getId().equals(lightSeason.getId())) {
					hasBeenFound = true;
					TmdbTransform.copy(serie, season, lightSeason);
					helper.getSeasonDAO().update(season);
					copyEpisodes(helper, api, enApi, serie, season);
					lightSeasonSet.remove(lightSeason);
					break;
				}
			}
			if (!hasBeenFound) {
				//delete season
				seasonToDelete.add(season);
			}
		}
		//second pass to create season
		for (TmdbSerie.TmdbSeason lightSeason : lightSeasonSet) {
			//We don't serialize season 0
			if (lightSeason.getSeason_number() != null && !lightSeason.getSeason_number().equals(0)) {
				// The created row is used for its id, which copyEpisodes assigns to every new
				// episode.
				Season seasonToCreate = TmdbTransform.get(serie, lightSeason);
				seasonToCreate.setSerieId(serieId);
				Season seasonCreated = helper.getSeasonDAO().create(seasonToCreate);
				copyEpisodes(helper, api, enApi, serie, seasonCreated);
			}
		}
		// Seasons are deleted after creation, and their episodes only afterwards, by season id.
		helper.getSeasonDAO().delete(seasonToDelete);

		//finally : delete episode for the deleted season
		for (Season s : seasonToDelete) {
			helper.getEpisodeDAO().deleteBySeasonId(s.getId());
		}

	}

	/**
	 * Reconciles one season's episodes by id in the same way as copySeason: matches are updated
	 * and their notification rescheduled, stale ones deleted, new ones (except episode 0) created
	 * and scheduled. Empty names or overviews trigger, on a non-English device, one extra request
	 * whose values fill only the empty fields of episodes already stored.
	 */
	private void copyEpisodes(DatabaseHelper helper, TmdbApi api, TmdbApi enApi, Serie serie, Season season) throws Exception {
		TmdbConfig config = helper.getConfig();

		blocker.checkDate();
		//for each episodes, we delete/update take it
		SeasonResponse res = getResponse(api.getSeason(serie.getId(), season.getSeasonNumber()).execute());
		List<Episode> episodes = helper.getEpisodeDAO().getBySeason(season.getId());
		List<Episode> episodesToDelete = new ArrayList<>();
		List<SeasonResponse.EpisodeResponse> tmdbEpisodes;
		if (res != null && res.getEpisodes() != null) {
			tmdbEpisodes = res.getEpisodes();
		} else {
			tmdbEpisodes = new ArrayList<>();
		}
		Set<SeasonResponse.EpisodeResponse> tmdbEpisodeSet = new HashSet<>(tmdbEpisodes);

		boolean isProblemName = false;
		boolean isProblemOverView = false;
		for (Episode episode : episodes) {
			boolean hasBeenFound = false;
			for (SeasonResponse.EpisodeResponse tmdbEpisode : tmdbEpisodes) {
				if (episode.getId().equals(tmdbEpisode.getId())) {
					hasBeenFound = true;
					TmdbTransform.copy(context, config, episode, tmdbEpisode);
					// The date from TMDB is re-merged with the show's airs time each sync.
					episode.setFirstAired(getEpisodeAirTime(serie, episode));
					helper.getEpisodeDAO().update(episode);
					tmdbEpisodeSet.remove(tmdbEpisode);
					if ("".equals(episode.getName())) {
						isProblemName = true;
					}
					if ("".equals(episode.getOverview())) {
						isProblemOverView = true;
					}
					// The last argument is true here for an existing episode and false for a newly
					// created one.
					NotificationUtils.notify(context, episode, serie.getNotificationOffset(), true);
					break;
				}
			}
			if (!hasBeenFound) {
				//delete episode
				episodesToDelete.add(episode);
			}
		}
		// Stale episodes are removed before new ones are created.
		helper.getEpisodeDAO().delete(episodesToDelete);

		for (SeasonResponse.EpisodeResponse tmdbEpisode : tmdbEpisodeSet) {
			// Unboxes the Integer, so episode numbers must be present.
			if (tmdbEpisode.getEpisode_number() != 0) {
				Episode episodeToCreate = TmdbTransform.get(context, config, tmdbEpisode);
				episodeToCreate.setSerieId(serie.getId());
				episodeToCreate.setSeasonId(season.getId());
				episodeToCreate.setFirstAired(getEpisodeAirTime(serie, episodeToCreate));
				helper.getEpisodeDAO().create(episodeToCreate);
				if ("".equals(episodeToCreate.getName())) {
					isProblemName = true;
				}
				if ("".equals(episodeToCreate.getOverview())) {
					isProblemOverView = true;
				}
				NotificationUtils.notify(context, episodeToCreate, serie.getNotificationOffset(), false);
			}
		}

		// Only episodes stored by this point are touched, since each one is looked up by id before
		// its fields are filled.
		if (!isEn) {
			if (isProblemName || isProblemOverView) {
				final SeasonResponse enSeasonResponse;
				blocker.checkDate();
				enSeasonResponse = getResponse(enApi.getSeason(serie.getId(), season.getSeasonNumber()).execute());
				for (SeasonResponse.EpisodeResponse enEpisode : enSeasonResponse.getEpisodes()) {
					if (!enEpisode.getEpisode_number().equals(0)) {
						final Episode episode = helper.getEpisodeDAO().get(enEpisode.getId());
						if (episode != null) {
							if ("".equals(episode.getName())) {
								episode.setName(enEpisode.getName());
							}
							if ("".equals(episode.getOverview())) {
								episode.setOverview(enEpisode.getOverview());
							}
							helper.getEpisodeDAO().update(episode);
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps the episode's date and takes the hour and minute from the show's airs time; e.g. a
	 * date at midnight and an airs time of 21:30 give the same day at 21:30. Without either value
	 * the stored date is returned unchanged.
	 */
	private Date getEpisodeAirTime(Serie serie, Episode episode) {
		Date episodeAirTime;
		if (serie.getAirsTime() != null && episode.getFirstAired() != null) {
			// we have to merge the airtime and the date
			Calendar episodeCalendar = new GregorianCalendar();
			episodeCalendar.setTime(episode.getFirstAired());
			Calendar serieCalendar = new GregorianCalendar();
			serieCalendar.setTime(serie.getAirsTime());
			episodeCalendar.set(Calendar.HOUR_OF_DAY, serieCalendar.get(Calendar.HOUR_OF_DAY));
			episodeCalendar.set(Calendar.MINUTE, serieCalendar.get(Calendar.MINUTE));
			episodeAirTime = episodeCalendar.getTime();
		} else {
			episodeAirTime = episode.getFirstAired();
		}
		return episodeAirTime;
	}

	/**
	 * Reconciles one image type ("backdrop" or "poster") of a show by file path: matches are
	 * updated, stored banners missing from TMDB are deleted, the rest are created with the show
	 * id.
	 */
	private void copyImages(DatabaseHelper helper, Serie serie, String type, TmdbConfig config, List<TmdbImage> images) {
		List<Banner> banners = helper.getBannerDAO().getByTypeAndSerie(type, serie.getId());
		List<Banner> bannerToDelete = new ArrayList<>();

		Set<TmdbImage> tmdbImages = new HashSet<>(images);
		for (Banner banner : banners) {
			boolean hasBeenFound = false;
			for (TmdbImage image : images) {
				// Each TMDB image must have a file path, since equals is called on it.
				if (image.getFile_path().equals(banner.getPath())) {
					hasBeenFound = true;
					TmdbTransform.copyBanner(banner, image, type, config);
					helper.getBannerDAO().update(banner);
					tmdbImages.remove(image);
					break;
				}
			}
			if (!hasBeenFound) {
				//delete banner
				bannerToDelete.add(banner);
			}
		}
		helper.getBannerDAO().delete(bannerToDelete);

		for (TmdbImage image : tmdbImages) {
			Banner bannerToCreate = TmdbTransform.get(image, type, config);
			bannerToCreate.setSerieId(serie.getId());
			helper.getBannerDAO().create(bannerToCreate);
		}
	}


	/**
	 * Reconciles the show's cast by credit id, the same update, delete and create pattern as
	 * images, with rows tied to the TMDB show id.
	 */
	private void copyActors(DatabaseHelper helper, TmdbSerie tmdbSerie) {
		List<Actor> actors = helper.getActorDAO().getBySerie(tmdbSerie.getId());
		List<Actor> actorsToDelete = new ArrayList<>();
		//delete unused actor and update existing
		List<TmdbSerie.TmdbActor> lightActors;
		if (tmdbSerie.getCredits() != null && tmdbSerie.getCredits().getCast() != null) {
			lightActors = tmdbSerie.getCredits().getCast();
		} else {
			lightActors = new ArrayList<>();
		}
		Set<TmdbSerie.TmdbActor> lightActorsSet = new HashSet<>(lightActors);
		for (Actor actor : actors) {
			boolean hasBeenFound = false;
			for (TmdbSerie.TmdbActor tmdbActor : lightActors) {
				if (actor.getActorId().equals(tmdbActor.getCredit_id())) {
					hasBeenFound = true;
					TmdbTransform.copyActor(actor, tmdbActor);
					helper.getActorDAO().update(actor);
					lightActorsSet.remove(tmdbActor);
					break;
				}
			}
			if (!hasBeenFound) {
				actorsToDelete.add(actor);
			}
		}
		helper.getActorDAO().delete(actorsToDelete);
		//create 'new' actors
		for (TmdbSerie.TmdbActor tmdbActor : lightActorsSet) {
			Actor actorToCreate = TmdbTransform.get(tmdbActor);
			actorToCreate.setSerieId(tmdbSerie.getId());
			helper.getActorDAO().create(actorToCreate);
		}
	}

	/**
	 * Moves every show of the old database: config and genres are refreshed first, the user is
	 * copied to Firebase, then each show is found on TMDB by its TVDB id, synced with handleSerie,
	 * and its archive flag, notification offset and per-episode watched state are copied over.
	 * Afterwards the old sync account is replaced, the old database deleted and the last sync time
	 * recorded; any exception posts the sticky error event and keeps the old database.
	 */
	void handleMigrate() {
		handleActionConfig(true);
		handleGetGenres(true);
		final DatabaseHelper helper = DatabaseHelper.getHelper(context);
		final OldDatabaseHelper oldDatabaseHelper = OldDatabaseHelper.getHelper(context);
		FirebaseHelper firebaseHelper = FirebaseHelper.getHelper();
		try {
			List<Serie> series = oldDatabaseHelper.getAllSerie();

			firebaseHelper.update();
			// When Firebase is not initialized nothing can be copied: the migration fails and the
			// old database stays for a later run.
			if (!firebaseHelper.isInitialized()) {
				throw new IllegalStateException("no signed-in user to migrate to");
			} else {
				TmdbApi api = getTmdbApi();

				// update user
				User user = oldDatabaseHelper.getFirstUser();
				firebaseHelper.updateUser(user);

				int count = 0;
				for (Serie s : series) {
					// Sticky progress event with the show name and a 1-based counter, e.g. 3 for
					// the third show.
					EventBus.getDefault().postSticky(new MigrateEvent(s.getName(), ++count));
					// A preference keyed by the old show id marks it as done, so a rerun after a
					// failure skips shows already migrated.
					final Boolean migrated = Tools.getPrefBoolean(context, s.getId().toString());
					if (!migrated) {
						blocker.checkDate();
						FindResponse findResponse = getResponse(api.findByTvdb(s.getTvdbId(), "tvdb_id").execute());
						// Only the first TMDB match is used; a show with no match is skipped and
						// left unmarked.
						if (findResponse.getTv_results().size() > 0) {
							Long serieId = findResponse.getTv_results().get(0).getId();
							//copy the serie
							handleSerie(serieId);

							//retrieve the serie copied
							final Serie newSerie = helper.getSerieDAO().get(serieId);
							newSerie.setArchive(s.isArchive());
							// A missing offset becomes 0.
							if (s.getNotificationOffset() == null) {
								newSerie.setNotificationOffset(0);
							} else {
								newSerie.setNotificationOffset(s.getNotificationOffset());
							}
							firebaseHelper.updateSerie(newSerie);

							//look at all old seasons
							List<Season> oldSeasons = oldDatabaseHelper.getSeasons(s.getId());
							List<Season> newSeasons = helper.getSeasonDAO().getBySerie(serieId);
							for (Season oldSeason : oldSeasons) {
								for (Season newSeason : newSeasons) {
									// Seasons and episodes are paired by number, not id, since the
									// ids differ between the two databases.
									if (newSeason.getSeasonNumber().equals(oldSeason.getSeasonNumber())) {
										//copy each episodes
										List<Episode> oldEpisodes = oldDatabaseHelper.getEpisodes(oldSeason.getId());
										List<Episode> newEpisodes = helper.getEpisodeDAO().getBySeason(newSeason.getId());
										for (Episode oldEpisode : oldEpisodes) {
											boolean found = false;
											for (Episode newEpisode : newEpisodes) {
												if (newEpisode.getEpisodeNumber().equals(oldEpisode.getEpisodeNumber())) {
													NotificationUtils.removeNotification(context, oldEpisode.getId());
													newEpisode.setWatched(oldEpisode.isWatched());
													newEpisode.setWatchDate(oldEpisode.getWatchDate());
													newEpisode.setNotified(oldEpisode.isNotified());
													if (newEpisode.isWatched()) {
														// Only watched episodes are pushed to Firebase; the
														// rest keep their state locally.
														firebaseHelper.updateEpisode(newEpisode);
													}
													helper.getEpisodeDAO().update(newEpisode);
													NotificationUtils.notify(context, newEpisode, newSerie.getNotificationOffset(), false);
													found = true;
													break;
												}
											}
											if (!found) {
												String message = "EPISODE S" + newSeason.getSeasonNumber() + "E" + oldEpisode.getEpisodeNumber() + " FOR SERIE " + newSerie.getName() + " NOT FOUND";
												Log.e(TAG, message);
											}
										}
										// Only the first new season with the matching number is
										// used.
										break;
									}
								}
							}
							helper.getSerieDAO().update(newSerie);
							Tools.setPrefValue(context, s.getId().toString(), true);
						}
					}
				}
			}

			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager. getAccountsByType("com.drasavik.drasavik.account.DrasavikAccount");
			if (accounts.length > 0) {
				Account account = accounts[0];
				// removeAccountExplicitly exists from API 22; older versions use the asynchronous
				// removeAccount.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					accountManager.removeAccountExplicitly(account);
				} else {
					accountManager.removeAccount(account, null, null);
				}
			}
			Tools.createSyncAccount(context);

			// Reached only when every show was processed without an exception; the per-show
			// markers are cleared after the deletion.
			oldDatabaseHelper.deleteDb();
			Tools.setPrefValue(context, Constants.LAST_SYNCHRO, new Date());
			for (Serie s : series) {
				Tools.deletePrefValue(context, s.getId().toString());
			}

			EventBus.getDefault().postSticky(MigrateEvent.finish());
		} catch (Exception e) {
			FirebaseCrash.report(e);
			Log.e(TAG, "can't migrate", e);
			EventBus.getDefault().postSticky(MigrateEvent.error());
		}
		finally {
			oldDatabaseHelper.close();
			firebaseHelper.close();
			helper.close();
		}
	}

	/**
	 * Lists the shows in the cast credits of the given id as a single page of results; each credit
	 * is resolved through getSearchResultFromId, one request per show not followed. It posts with
	 * an empty query text, does not reset the stop flag, and on any failure posts an empty
	 * SearchEvent without logging.
	 */
	void handleActor(int id) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		try {
			TmdbConfig config = helper.getConfig();
			blocker.checkDate();
			ActorResponse response = getResponse(getTmdbApi().getActorList(id).execute());
			SearchResponse res = new SearchResponse();
			res.setPage(1);
			res.setTotal_pages(1);
			res.setTotal_results(response.getCast().size());
			res.setResults(new ArrayList<SearchResponse.SearchResult>());
			for (ActorResponse.CastResponse cast : response.getCast()) {
				SearchResponse.SearchResult searchResult = getSearchResultFromId(helper, config, res, cast.getId());
				res.getResults().add(searchResult);
			}
			EventBus.getDefault().post(new SearchEvent(res, ""));
		} catch (Exception e) {
			EventBus.getDefault().post(new SearchEvent());
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Finds the first YouTube trailer for a show using the adapter built without the device
	 * language. A stored key is posted directly unless displayOnly is set; otherwise the videos
	 * are fetched, the key is posted and, unless displayOnly, saved on the show. When no trailer
	 * matches, nothing is posted.
	 */
	void handleVideo(Long serieId, boolean displayOnly) {
		DatabaseHelper helper = DatabaseHelper.getHelper(context);
		final TmdbApi api = getTmdbApi(false);
		try {
			final Serie serie = helper.getSerieDAO().get(serieId);
			if (displayOnly || serie.getVideo() == null || "".compareTo(serie.getVideo()) == 0) {
				blocker.checkDate();
				VideoResponse videoResponse = getResponse(api.getSerieVideo(serieId).execute());
				if (videoResponse.getResults().size() > 0) {
					for (VideoResponse.VideoResult videoResult : videoResponse.getResults()) {
						Log.d(TAG, videoResult.getType());
						// Site and type are compared in lower case, so "YouTube" and "Trailer"
						// both match.
						if (videoResult.getSite().toLowerCase().equals("youtube") && videoResult.getType().toLowerCase().equals("trailer")) {
							if (!displayOnly) {
								serie.setVideo(videoResult.getKey());
								helper.getSerieDAO().update(serie);
							}
							EventBus.getDefault().post(new VideoEvent(videoResult.getKey()));
							return;
						}
					}
				}
			} else {
				EventBus.getDefault().post(new VideoEvent(serie.getVideo()));
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't get video", e);
		}
		finally {
			helper.close();
		}
	}

	/**
	 * Returns null for null or empty text; non-numeric text still throws NumberFormatException.
	 */
	private Integer parseInt(String value) {
		if (value == null || value.equals("")) {
			return null;
		}
		return Integer.parseInt(value);
	}

	/**
	 * Fetches a show's airs time from TVDB and turns it into a Date whose hour and minute are the
	 * only parts used later. This request does not pass through CallBlocker, and any failure
	 * returns null.
	 */
	private Date getAirsTime(String tvdbId) {
		Date result;
		try {
			//get serie air time
			TvdbAirsTime res = getTvdbApi().getAirsTime(tvdbId, tvdbToken).execute().body();
			String time = res.getData().getAirsTime();
			if ((time != null) && time.compareTo("") != 0) {
				// Normalizes to "hour:minute suffix"; e.g. "9:30 PM" stays "9:30 PM", "21:00"
				// becomes "21:00 ", and "8PM" becomes ":8 PM" because the optional first group is
				// left empty.
				time = time.replaceFirst("([0-9]{1,2})?\\D*?([0-9]{1,2})\\s*([PMpm]*)", "$1:$2 $3");
				String[] parts = time.split(" ");
				String[] hourMinute = parts[0].split(":");
				Integer hour, min = 0;
				try {
					// An empty first part means only one number was found, as in ":8", which is
					// taken as the hour with minutes left at 0.
					if ("".equals(hourMinute[0])) {
						hour = parseInt(hourMinute[1]);
					} else {
						hour = parseInt(hourMinute[0]);
						min = parseInt(hourMinute[1]);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				if (parts.length > 1) {
					if (parts[1].toUpperCase().equals("PM")) {
						// 12-hour suffixes: 9 PM gives 9 % 12 + 12 = 21, 12 PM stays 12, and 12 AM
						// becomes 0.
						hour = hour % 12 + 12;
					} else if (parts[1].toUpperCase().equals("AM")) {
						hour %= 12;
					}
				}
				// Year, month and day are dummies; getEpisodeAirTime reads only the hour and
				// minute.
				result = new GregorianCalendar(0, 0, 0, hour, min).getTime();
			} else {
				result = null;
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Can't get airstime", e);
			result = null;
		}
		return result;
	}

	/**
	 * Creates the TVDB adapter once per instance and logs in once with the key from the string
	 * resources, storing the token with its "Bearer " prefix.
	 */
	private Tvdb getTvdbApi() throws IOException {
		if (tvdbApi == null) {
			tvdbApi = RetrofitBuilder.getTvdbAdapter(context).create(Tvdb.class);

			if (tvdbToken == null) {
				TvdbToken token = tvdbApi.login(new TvdbLoginRequest(context.getString(R.string.tvdb_token))).execute().body();
				tvdbToken = "Bearer " + token.getToken();
			}
		}
		return tvdbApi;
	}

	private TraktAPI getTraktApi() {
		if (traktApi == null) {
			traktApi = RetrofitBuilder.getTraktAdapter(context).create(TraktAPI.class);
		}
		return traktApi;
	}

	/**
	 * A new TMDB proxy is created on each call and nothing is cached.
	 */
	private TmdbApi getTmdbApi() {
		return RetrofitBuilder.getAdapter(context).create(TmdbApi.class);
	}

	/**
	 * considerLanguage is passed to the adapter; false gives the adapter used for the English
	 * fallbacks.
	 */
	private TmdbApi getTmdbApi(boolean considerLanguage) {
		return RetrofitBuilder.getAdapter(context, considerLanguage).create(TmdbApi.class);
	}

	/**
	 * Throttles TMDB requests from the last seen rate-limit headers: nextDate is the reset time
	 * and remaining the requests still allowed in the window.
	 */
	private static class CallBlocker {
		private Date nextDate = null;
		/**
		 * Starts at 40 with no reset time, so no request waits until a first response has set both
		 * values.
		 */
		private int remaining = 40;

		CallBlocker() {
		}

		/**
		 * test if the call can be played or need to be blocked
		 */
		private void checkDate() {
			final Date now = new Date();
			if (nextDate != null && (nextDate.getTime() - now.getTime()) > 0) {
				if (remaining < 2) {
					try {
						final long timeout = nextDate.getTime() - now.getTime() + DateUtils.SECOND_IN_MILLIS;
						Log.i(TAG, "Wait " + timeout + "ms, because too much call : " + remaining);
						Thread.sleep(timeout);
					} catch (InterruptedException e) {
						Log.e(TAG, "blocker failed", e);
					}
				}
			}
		}

		public void update(Headers headers) {
			// The reset header is in seconds since the epoch, so a value of N becomes N * 1000
			// milliseconds.
			this.nextDate = new Date(Long.parseLong(headers.get("X-RateLimit-Reset")) * DateUtils.SECOND_IN_MILLIS);
			this.remaining = Integer.parseInt(headers.get("X-RateLimit-Remaining"));
		}
	}
}
