/*
 * Before each test, builds one followed series, 1399, with two seasons and five episodes whose air
 * dates are offsets from the current time. The tests then check what the DAO reads and what the
 * watch-list and coming-episode queries return. Setup writes the series in two steps, first only
 * flagged as synchronizing and then filled, and marks the first episode watched. Both tests use
 * the same helper, which tearDown closes.
 */
package com.drasavik.drasavik.model.db;

import com.drasavik.drasavik.model.WatchSerie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Stores a followed series with two seasons the way TmdbCallService.handleSerie does, and reads
 * it back through the DAO queries the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * One day in milliseconds, 86,400,000; the air dates below are offsets from now in these
     * units.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Long SERIE_ID = 1399L;

    private DatabaseHelper helper;
    private Date firstAired;

    @Before
    public void setUp() {
        helper = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Dates are taken relative to the current time, so the aired and future split holds
        // whenever the test runs.
        firstAired = new Date(now - 40 * DAY);

        // handleSerie: a new Serie with the TMDB id is created while synchronizing, then filled.
        Serie serie = new Serie();
        serie.setId(SERIE_ID);
        serie.setInError(false);
        serie.setSynchronizing(true);
        // The row is created with only the id and synchronizing set, then updated in place with
        // the name, dates and rating.
        helper.getSerieDAO().createOrUpdate(serie);
        serie.setName("The Serie");
        serie.setDisplayName("The Serie");
        serie.setFirstAired(firstAired);
        serie.setRating(8.5);
        serie.setSynchronizing(false);
        helper.getSerieDAO().update(serie);

        // copySeason / copyEpisodes: seasons then their episodes, linked by ids.
        Season s1 = createSeason(3624L, 1);
        Season s2 = createSeason(3625L, 2);
        // Three episodes have aired (20, 13 and 6 days ago), one airs tomorrow and one has no
        // date; these splits drive the watch-list and calendar checks.
        createEpisode(63056L, s1, 1, new Date(now - 20 * DAY));
        createEpisode(63057L, s1, 2, new Date(now - 13 * DAY));
        createEpisode(63058L, s2, 1, new Date(now - 6 * DAY));
        createEpisode(63059L, s2, 2, new Date(now + DAY));
        createEpisode(63060L, s2, 3, null);

        // SerieHelper.watchEpisode: the first episode is watched.
        Episode watched = helper.getEpisodeDAO().get(63056L);
        watched.setWatched(true);
        watched.setWatchDate(new Date());
        helper.getEpisodeDAO().update(watched);
    }

    @After
    public void tearDown() {
        helper.close();
    }

    @Test
    public void followedSerieIsReadBackWithSeasonsAndEpisodes() {
        Serie serie = helper.getSerieDAO().get(SERIE_ID);
        assertEquals(SERIE_ID, serie.getId());
        assertEquals("The Serie", serie.getName());
        assertEquals(firstAired, serie.getFirstAired());
        assertEquals(8.5, serie.getRating(), 0.0);
        assertFalse(serie.isSynchronizing());
        assertFalse(serie.isArchive());
        // The notification offset and time were never set, so these check their stored value of 0.
        assertEquals(Integer.valueOf(0), serie.getNotificationOffset());
        assertEquals(Integer.valueOf(0), serie.getNotificationTime());

        List<Season> seasons = helper.getSeasonDAO().getBySerie(SERIE_ID);
        assertEquals(2, seasons.size());
        // getBySerie gives season 1 (3624) first and season 2 second.
        assertEquals(Long.valueOf(3624L), seasons.get(0).getId());
        assertEquals(Integer.valueOf(2), seasons.get(1).getSeasonNumber());
        assertEquals(SERIE_ID, seasons.get(1).getSerieId());

        List<Episode> episodes = helper.getEpisodeDAO().getBySeason(seasons.get(1).getId());
        assertEquals(3, episodes.size());
        assertEquals(Long.valueOf(63058L), episodes.get(0).getId());
        // The name is built by createEpisode from the numbers: season 2, episode 3 gives "Episode
        // 2x3".
        assertEquals("Episode 2x3", episodes.get(2).getName());
        assertNull(episodes.get(2).getFirstAired());
        // getBySerie spans both seasons: 2 + 3 = 5 episodes.
        assertEquals(5, helper.getEpisodeDAO().getBySerie(SERIE_ID).size());

        Episode watched = helper.getEpisodeDAO().get(63056L);
        assertTrue(watched.isWatched());
        assertNotNull(watched.getWatchDate());
        assertFalse(helper.getEpisodeDAO().get(63057L).isWatched());
    }

    @Test
    public void watchListCountsAiredUnwatchedEpisodesOnly() {
        // Home: the next episode is the oldest aired unwatched one. The future and the undated
        // episodes do not count.
        List<WatchSerie> watchList = helper.getWatchList();
        assertEquals(1, watchList.size());
        WatchSerie ws = watchList.get(0);
        assertEquals(SERIE_ID, ws.getSerie().getId());
        // 63056 is watched, so the next is 63057. The count 2 covers 63057 and 63058, the aired
        // unwatched episodes; 63059 (tomorrow) and 63060 (no date) are left out.
        assertEquals(Long.valueOf(63057L), ws.getEpisode().getId());
        assertEquals(Integer.valueOf(2), ws.getCount());

        // Calendar: the future episode first, the undated one last.
        List<Episode> coming = helper.comming();
        assertEquals(2, coming.size());
        assertEquals(Long.valueOf(63059L), coming.get(0).getId());
        // Both episodes not yet aired appear, the dated one before the undated one.
        assertEquals(Long.valueOf(63060L), coming.get(1).getId());

        // An archived series leaves the watch list.
        Serie serie = helper.getSerieDAO().get(SERIE_ID);
        serie.setArchive(true);
        helper.getSerieDAO().update(serie);
        // The same query gives nothing once the series is archived.
        assertTrue(helper.getWatchList().isEmpty());
    }

    private Season createSeason(Long id, int number) {
        Season season = new Season();
        season.setId(id);
        season.setStatus("");
        season.setSeasonNumber(number);
        season.setSerieId(SERIE_ID);
        // The created Season is returned, so createEpisode can take its id and number from it.
        return helper.getSeasonDAO().create(season);
    }

    private void createEpisode(Long id, Season season, int number, Date aired) {
        Episode episode = new Episode();
        episode.setId(id);
        episode.setName("Episode " + season.getSeasonNumber() + "x" + number);
        episode.setSeasonNumber(season.getSeasonNumber());
        episode.setEpisodeNumber(number);
        episode.setFirstAired(aired);
        episode.setSerieId(SERIE_ID);
        episode.setSeasonId(season.getId());
        helper.getEpisodeDAO().create(episode);
    }
}
