/*
 * Robolectric tests that drive the app's series screens the way a user reaches them and check what
 * each step shows on screen, writes to the local database and records in the account. Each test
 * builds on openFromSearch and follow, which enter through Home's search button, so a series is
 * only ever reached through the real screens. Every action helper pairs the action with
 * host.settle() or pass(), so assertions read the state after the action. The reading helpers at
 * the end turn views, dialogs, database rows and scheduled alarms into plain lists and strings for
 * assertEquals. Ids are built with the formula in the class comment: episode 50010101 is 5001 *
 * 10000 + 1 * 100 + 1.
 */
package com.drasavik.drasavik;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.PhotoActivity;
import com.drasavik.drasavik.activities.PreSearchActivity;
import com.drasavik.drasavik.activities.SearchActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.Actor;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Season;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import stubs.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The series jobs (18-28), each from where users start it: Home's search button, then a result of
 * PreSearchActivity, or a followed series on Home or in its grid; on the replacement server's data.
 * Episode ids: serie * 10000 + season * 100 + number.
 */
@RunWith(RobolectricTestRunner.class)
public class SerieJobsTest {

    /**
     * Title of series 5001, the one most tests open, follow or read photos from.
     */
    private static final String KESTREL = "The Kestrel Files";
    /**
     * Created fresh in setUp and closed in tearDown, so no screen, alarm or recorded intent
     * carries over from one test to the next.
     */
    private Host host;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // A new host for every test; db below is bound to this host's application.
        host = Host.start();
        db = DatabaseHelper.getHelper(host.app);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void serieScreenShowsASearchResultAndAFollowedSerie() {
        // Not followed yet, so the follow button shows, the menu is hidden and only the info tab
        // can be used.
        SerieActivity serie = openFromSearch(KESTREL);
        assertEquals(Arrays.asList(KESTREL, "Crime, Mystery", "8"), texts(serie, R.id.serieTitleView, R.id.serieGenreHeader, R.id.serieVoteValue));
        assertEquals(View.VISIBLE, serie.followSerieBtn.getVisibility());
        assertEquals(View.GONE, serie.menuBtn.getVisibility());
        assertTrue(serie.infoBtn.isChecked() && !serie.episodesBtn.isEnabled() && !serie.photosBtn.isEnabled());
        TextView readMore = (TextView) serie.findViewById(R.id.serieInfoReadMore);
        readMore.performClick();
        // Passing 600 ms of looper time lets the expand animation run before the second synopsis
        // part is checked.
        pass(600);
        assertEquals(View.VISIBLE, serie.findViewById(R.id.sypnosisText2).getVisibility());
        assertEquals("Read less", readMore.getText().toString());
        readMore.performClick();
        pass(600);
        assertEquals(View.GONE, serie.findViewById(R.id.sypnosisText2).getVisibility());
        assertEquals("Read more", readMore.getText().toString());

        close(serie);
        // Following two series and going back to Home gives Home's list rows to tap and the grid a
        // second entry.
        close(follow("Lantern Street"));
        close(follow("Harbor Lights"));
        host.back();
        HomeActivity home = host.top(HomeActivity.class);
        tapRow(home.serieListView, "Lantern Street");
        serie = host.top(SerieActivity.class);
        // A followed series opened from Home starts on the episodes tab, not the info tab.
        assertTrue(serie.episodesBtn.isChecked());
        assertEquals("5", serie.serieNbToWath.getText().toString());
        tap(serie.infoBtn);
        // The expected airing weekday is taken from a date three days back, so the check holds
        // whatever day the test runs.
        String day = new SimpleDateFormat("EEEE").format(daysFromToday(-3).getTime());
        assertEquals(Arrays.asList("7", "2100 votes", "2 seasons, 7 episodes", "Crime, Drama"),
                texts(serie, R.id.serieVoteValue, R.id.serieNbVotes, R.id.serieSeasonHeader, R.id.serieGenreHeader));
        assertTrue(text(serie, R.id.sypnosisText).startsWith("A parish priest"));
        // Some locale data puts a narrow no-break space (U+202F) before AM/PM; it is replaced so
        // the plain-space text compares equal.
        assertEquals("Since " + daysFromToday(-1500).get(Calendar.YEAR) + ", " + day + " at 10:00 PM on Netflix",
                text(serie, R.id.serieDiffusionHeader).replace('\u202f', ' '));
        assertEquals(Arrays.asList("Colm Darragh|Father Brennan|", "Tobias Vell|Silas Reed|"), Host.rows((RecyclerView) serie.findViewById(R.id.actorInfoList)));

        close(serie);
        tap(home.findViewById(R.id.homeWatchBtn));
        tapRow((RecyclerView) home.findViewById(R.id.serieGridView), "Harbor Lights");
        serie = host.top(SerieActivity.class);
        assertEquals(View.GONE, serie.serieNbToWath.getVisibility());
        assertEquals("in 30 d", serie.serieCountInfo.getText().toString());

        // An intent with no extras, as if sent from outside the app, must not leave a series
        // screen open.
        assertClosesAtOnce(new Intent(host.app, SerieActivity.class));
    }

    @Test
    public void trailerButtonOpensTheYoutubeTrailerOnly() {
        SerieActivity serie = openFromSearch(KESTREL);
        assertEquals(View.VISIBLE, serie.videoBtn.getVisibility());
        tap(serie.videoBtn);
        // host.outside holds intents aimed outside the app; the last one is the one this tap
        // produced.
        Intent video = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=kfTrailer01", video.getDataString());

        close(serie);
        // A series without a trailer hides the button.
        assertEquals(View.GONE, openFromSearch("Starward Academy").videoBtn.getVisibility());
    }

    @Test
    public void followFromASearchResultOrFromAResultList() {
        SerieActivity serie = follow("Iron Meridian");
        assertEquals(View.GONE, serie.followSerieBtn.getVisibility());
        assertEquals(View.VISIBLE, serie.menuBtn.getVisibility());
        // Following stores the series's seasons in the database and its name and archive flag
        // under series/<id>/ in the account.
        assertEquals(2, db.getSeasonDAO().count(5006L));
        assertEquals("Iron Meridian", host.account("series/5006/name"));
        assertEquals(false, host.account("series/5006/archive"));

        close(serie);
        // The trends section's "see all" opens the full result list on SearchActivity.
        tap(host.top(PreSearchActivity.class).findViewById(R.id.preTrends).findViewById(R.id.scSeeAll));
        RecyclerView list = host.top(SearchActivity.class).searchList;
        // A series that is already followed shows no follow button in the list.
        assertEquals(View.INVISIBLE, row(list, "Iron Meridian").findViewById(R.id.staFollowBtn).getVisibility());
        View follow = row(list, "Paper Moons").findViewById(R.id.staFollowBtn);
        tap(follow);
        assertEquals(View.INVISIBLE, follow.getVisibility());
        assertEquals(1, db.getSeasonDAO().count(5009L));
        assertEquals("Paper Moons", host.account("series/5009/name"));
    }

    @Test
    public void downloadFillsTheSerieWhileProgressShows() {
        final SerieActivity serie = openFromSearch(KESTREL);
        final List<Integer> progress = new ArrayList<>();
        // The listener records the bar's visibility on every layout pass, so a VISIBLE that lasts
        // only while the download runs is caught even though the bar ends GONE.
        serie.progressBar.getViewTreeObserver().addOnGlobalLayoutListener(() -> progress.add(serie.progressBar.getVisibility()));
        tap(serie.followSerieBtn);
        assertTrue(progress.contains(View.VISIBLE));
        assertEquals(View.GONE, serie.progressBar.getVisibility());

        List<Integer> seasons = new ArrayList<>();
        int episodes = 0;
        // Episodes are totalled over every season of series 5001: 2 seasons holding 13 episodes.
        for (Season season : db.getSeasonDAO().getBySerie(5001L)) {
            seasons.add(season.getSeasonNumber());
            episodes += db.getEpisodeDAO().getBySeason(season.getId()).size();
        }
        assertEquals(Arrays.asList(1, 2), seasons);
        assertEquals(13, episodes);
        List<String> actors = new ArrayList<>();
        for (Actor actor : db.getActorDAO().getBySerie(5001L)) {
            actors.add(actor.getName());
        }
        assertEquals(Arrays.asList("Mara Quinlan", "Tobias Vell", "Ines Dalca"), actors);
        assertEquals(2, db.getBannerDAO().getByTypeAndSerie("backdrop", 5001L).size());
        assertEquals(1, db.getBannerDAO().getByTypeAndSerie("poster", 5001L).size());
        Calendar aired = new GregorianCalendar();
        aired.setTime(db.getEpisodeDAO().get(50010101L).getFirstAired());
        // Only the day of the year and the hour are compared, because the expected date comes from
        // daysFromToday and keeps the current time of day.
        assertEquals(daysFromToday(-400).get(Calendar.DAY_OF_YEAR), aired.get(Calendar.DAY_OF_YEAR));
        assertEquals(21, aired.get(Calendar.HOUR_OF_DAY));
        assertTrue(serie.photosBtn.isEnabled() && serie.episodesBtn.isEnabled());
    }

    @Test
    @Config(qualifiers = "fr")
    public void downloadTakesTheEnglishTextsTheLanguageLacksAndSkipsEpisodeZero() {
        close(follow("Les Dossiers Kestrel"));
        close(follow("Iron Meridian"));
        close(follow("Midnight Bakery"));
        assertTrue(db.getSerieDAO().get(5001L).getOverview().startsWith("L'inspectrice Ada Kestrel"));
        // Season 1 has a French overview; the season 2 episode and series 5006 fall back to the
        // English text.
        assertEquals("Une boîte de dossiers arrive au nom d'Ada.", db.getEpisodeDAO().get(50010101L).getOverview());
        assertEquals("A new file, a familiar town.", db.getEpisodeDAO().get(50010201L).getOverview());
        assertEquals("A salvage crew claims a derelict warship and the war that comes with it.", db.getSerieDAO().get(5006L).getOverview());
        List<Long> ids = new ArrayList<>();
        // Season id 500501 is series 5005, season 1, so the list starting at episode 50050101
        // shows that no episode numbered 0 was stored.
        for (Episode episode : db.getEpisodeDAO().getBySeason(500501L)) {
            ids.add(episode.getId());
        }
        assertEquals(Arrays.asList(50050101L, 50050102L, 50050103L, 50050104L, 50050105L), ids);
        Calendar aired = new GregorianCalendar();
        aired.setTime(db.getEpisodeDAO().get(50060101L).getFirstAired());
        // The air time read back is 12:30 for series 5006's first episode.
        assertEquals(Arrays.asList(12, 30), Arrays.asList(aired.get(Calendar.HOUR_OF_DAY), aired.get(Calendar.MINUTE)));
    }

    @Test
    public void failedDownloadIsMarkedAndTheInfoTabRetries() throws Exception {
        SerieActivity serie = openFromSearch("Lantern Street");
        // The next request to this path on the replacement server is set to fail, with a count of
        // 1, so the retry below gets a normal answer.
        ReplacementServer.start().failNext("/tmdb/3/tv/5008", 1);
        tap(serie.followSerieBtn);
        assertTrue(db.getSerieDAO().get(5008L).isInError());
        assertEquals(View.VISIBLE, serie.findViewById(R.id.fsiErrorText).getVisibility());
        // The failed download leaves no seasons behind.
        assertEquals(0, db.getSeasonDAO().count(5008L));

        // The info tab's download button retries; success clears the error flag and hides the
        // error text.
        tap(serie.findViewById(R.id.fsiDownloadBtn));
        assertFalse(db.getSerieDAO().get(5008L).isInError());
        assertEquals(View.GONE, serie.findViewById(R.id.fsiErrorText).getVisibility());
        assertEquals(2, db.getSeasonDAO().count(5008L));
        assertEquals("2 seasons, 7 episodes", text(serie, R.id.serieSeasonHeader));
    }

    @Test
    public void episodesTabMarksWatchedAndOffersTheEarlierOnes() {
        SerieActivity serie = follow(KESTREL);
        tap(serie.episodesBtn);
        ListView list = (ListView) serie.findViewById(R.id.serieEpisodesList);
        // The count before any episode is marked; the end of the test expects it to drop by six.
        int toWatch = Integer.parseInt(serie.serieNbToWath.getText().toString());
        ListView seasons = (ListView) serie.findViewById(R.id.serieEpisodesSeasons);
        assertEquals(2, seasons.getAdapter().getCount());
        assertEquals("Season 01", ((TextView) seasons.getChildAt(0).findViewById(R.id.sesaTitle)).getText().toString());

        // Position 2 is S01E03, with the two unwatched episodes at positions 0 and 1 before it.
        tap(row(list, 2).findViewById(R.id.seaCheckBtn));
        assertEquals("Also mark the 2 previous episodes as watched?", dialogMessage());
        // Neutral marks only the tapped episode, which gives the pattern asserted below.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        tap(row(list, 4).findViewById(R.id.seaCheckBtn));
        // Position 4 is marked with no dialog left showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Arrays.asList(false, false, true, false, true, false), watched(5001, 1));

        PopupMenu menu = menu(serie);
        assertTrue(menu.getMenu().findItem(R.id.serie_action_all).isVisible());
        pick(menu, R.id.serie_action_all);
        tap(row(list, 5).findViewById(R.id.seaCheckBtn));
        // Before position 5, the unwatched episodes are at positions 0, 1 and 3, hence three.
        assertEquals("Also mark the 3 previous episodes as watched?", dialogMessage());
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Positive marks the three earlier ones as well, so all six season 1 episodes end watched.
        assertEquals(Arrays.asList(true, true, true, true, true, true), watched(5001, 1));
        assertEquals(String.valueOf(toWatch - 6), serie.serieNbToWath.getText().toString());
        assertEquals(true, host.account("episodes/50010104/watched"));

        tap(serie.infoBtn);
        tap(serie.episodesBtn);
        list = (ListView) serie.findViewById(R.id.serieEpisodesList);
        // Leaving the tab and coming back puts the list at the last marked episode.
        assertEquals(5, list.getFirstVisiblePosition());
        // Season 1 takes positions 0 to 5, so position 6 is the first episode of season 2.
        list.performItemClick(row(list, 6), 6, 0);
        host.settle();
        assertEquals("S02E01", text(host.top(EpisodeActivity.class), R.id.episodeTitleView));
    }

    @Test
    public void watchedEpisodeIsUnwatchedAfterConfirmation() {
        SerieActivity serie = follow(KESTREL);
        tap(serie.episodesBtn);
        ListView list = (ListView) serie.findViewById(R.id.serieEpisodesList);
        tap(row(list, 0).findViewById(R.id.seaCheckBtn));
        tap(row(list, 1).findViewById(R.id.seaCheckBtn));
        // Declining the dialog still keeps the first episode watched in the account.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(true, host.account("episodes/50010101/watched"));

        int dialogs = ShadowDialog.getShownDialogs().size();
        // Long-pressing an unwatched row opens no dialog; the shown-dialog count is unchanged.
        longPress(list, 2);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        longPress(list, 0);
        assertEquals("This episode will be marked as not watched.", dialogMessage());
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Only position 0 went back to unwatched; position 1 stays watched.
        assertEquals(Arrays.asList(false, true, false), watched(5001, 1).subList(0, 3));
        // Unwatching deletes the whole episodes/<id> entry from the account, not only its watched
        // flag.
        assertNull(host.account("episodes/50010101"));
        // The row's check button is shown again so it can be marked once more.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.seaCheckBtn).getVisibility());

        list.performItemClick(row(list, 1), 1, 0);
        host.settle();
        EpisodeActivity episode = host.top(EpisodeActivity.class);
        // The episode screen asks before unwatching, naming the episode in the dialog title.
        tap(episode.unwatchButton);
        assertEquals("Unwatch S01E02?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, episode.watchBtn.getVisibility());
        assertEquals(View.GONE, episode.unwatchButton.getVisibility());
        assertFalse(db.getEpisodeDAO().get(50010102L).isWatched());
        assertNull(host.account("episodes/50010102"));
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndItsState() {
        SerieActivity serie = follow(KESTREL);
        tap(serie.episodesBtn);
        ListView list = (ListView) serie.findViewById(R.id.serieEpisodesList);
        list.performItemClick(row(list, 0), 0, 0);
        host.settle();
        EpisodeActivity episode = host.top(EpisodeActivity.class);
        assertEquals(Arrays.asList(KESTREL, "S01E01", "The Sealed Box", "A box of files arrives with Ada's name on it."),
                texts(episode, R.id.episodeSerieTitleView, R.id.episodeTitleView, R.id.episode_info_title, R.id.episode_sypnosis));
        // Date and time come from the episode's stored air date; the narrow space is normalised as
        // on the series screen.
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(daysFromToday(-400).getTime()) + " - 9:00 PM, BBC One",
                text(episode, R.id.episode_info_onair).replace('\u202f', ' '));
        assertEquals(View.GONE, episode.unwatchButton.getVisibility());
        tap(episode.watchBtn);
        assertEquals(View.VISIBLE, episode.unwatchButton.getVisibility());
        assertEquals(View.GONE, episode.watchBtn.getVisibility());
        assertTrue(db.getEpisodeDAO().get(50010101L).isWatched());
        assertEquals(true, host.account("episodes/50010101/watched"));
        host.back();

        // Position 10 is S02E05, since season 2 starts at position 6; it airs in a week, so it
        // cannot be marked watched yet.
        list.performItemClick(row(list, 10), 10, 0);
        host.settle();
        assertEquals(Arrays.asList("Undertow", "in 7 d"), texts(host.top(EpisodeActivity.class), R.id.episode_info_title, R.id.episode_announce_info));
        assertEquals(View.GONE, host.top(EpisodeActivity.class).watchBtn.getVisibility());
        host.back();
        // Position 12 is the last episode of season 2, whose announce text is "???".
        list.performItemClick(row(list, 12), 12, 0);
        host.settle();
        assertEquals("???", text(host.top(EpisodeActivity.class), R.id.episode_announce_info));

        // Episode 50090109 is series 5009, season 1, episode 9; the series is not followed here,
        // so the notification intent refers to nothing in the database.
        Intent stale = new Intent(host.app, EpisodeActivity.class).putExtra("episodeId", 50090109L).putExtra("fromNotification", true);
        assertClosesAtOnce(stale);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void archivedSerieLeavesHomeCalendarAndAlarmsUntilUnarchived() {
        close(follow("Lantern Street"));
        close(follow(KESTREL));
        host.back();
        HomeActivity home = host.top(HomeActivity.class);
        // alarmedSeries turns each scheduled alarm's episode id back into its series id.
        assertTrue(alarmedSeries().contains(5001L));
        tapRow(home.serieListView, KESTREL);
        SerieActivity serie = host.top(SerieActivity.class);
        PopupMenu menu = menu(serie);
        assertEquals("Archive", menu.getMenu().findItem(R.id.serie_action_archive).getTitle().toString());
        // Archiving is written to the account and drops only that series's alarms; Lantern Street
        // (5008) keeps its own.
        pick(menu, R.id.serie_action_archive);
        assertEquals(true, host.account("series/5001/archive"));
        assertFalse(alarmedSeries().contains(5001L));
        assertTrue(alarmedSeries().contains(5008L));

        close(serie);
        // Home's list drops the archived series, and the calendar below leaves out its episodes.
        assertEquals(Arrays.asList("Lantern Street"), titles(home.serieListView, R.id.homeSerieTitleView));
        tap(home.calBtn);
        String calendar = Host.rows((RecyclerView) home.findViewById(R.id.fcCalendarList)).toString();
        assertTrue(calendar.contains("Lantern Street") && !calendar.contains(KESTREL));

        tap(home.findViewById(R.id.homeWatchBtn));
        // The grid still lists the archived series, which is the way back to it.
        tapRow((RecyclerView) home.findViewById(R.id.serieGridView), KESTREL);
        serie = host.top(SerieActivity.class);
        menu = menu(serie);
        // The same menu item now reads Unarchive and undoes all three effects.
        assertEquals("Unarchive", menu.getMenu().findItem(R.id.serie_action_archive).getTitle().toString());
        pick(menu, R.id.serie_action_archive);
        assertEquals(false, host.account("series/5001/archive"));
        assertTrue(alarmedSeries().contains(5001L));
        close(serie);
        assertEquals(2, titles(home.serieListView, R.id.homeSerieTitleView).size());
    }

    @Test
    public void unfollowRemovesTheSerieAndClosesTheScreen() {
        SerieActivity serie = follow(KESTREL);
        assertNotNull(host.account("series/5001"));
        pick(menu(serie), R.id.serie_action_unfollow);
        // Unfollowing finishes the series screen, leaving the search screen on top.
        assertTrue(serie.isDestroyed());
        host.top(PreSearchActivity.class);
        assertNull(host.account("series/5001"));
        // Every table tied to the series is emptied: series, seasons, episodes, actors and
        // banners.
        assertNull(db.getSerieDAO().get(5001L));
        assertEquals(0, db.getSeasonDAO().count(5001L));
        assertEquals(0, db.getEpisodeDAO().getBySerie(5001L).size());
        assertEquals(0, db.getActorDAO().getBySerie(5001L).size());
        assertEquals(0, db.getBannerDAO().count(5001L));
    }

    @Test
    public void photosOpenInAZoomablePagerWhoseTapTogglesTheButtons() {
        PhotoActivity photo = openPhoto(2);
        ViewPager pager = photo.viewPager;
        // The pager holds all four photos and opens on the one tapped in the grid.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        ImageView image = currentImage(photo);
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) photo.btnContainer.getLayoutParams();
        // The bottom margin the button bar starts with; a tap sets it to 0, and a second tap puts
        // it back.
        int hidden = bar.bottomMargin;
        touch(image, 0);
        assertEquals(0, bar.bottomMargin);
        touch(image, 0);
        assertEquals(hidden, bar.bottomMargin);

        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        // A 200 px spread moves each finger from 100 to 300 px off centre, a 3x wider gap, so the
        // image's x scale (matrix entry 0) is expected to grow past 1.5x.
        touch(image, 200);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertTrue(after[0] > before[0] * 1.5f);
    }

    @Test
    public void sharedPhotoGoesToTheShareSheetAndSavedOneToPictures() throws Exception {
        PhotoActivity photo = openPhoto(1);
        tap(photo.findViewById(R.id.btnShare));
        Intent chooser = host.outside.get(host.outside.size() - 1);
        // The share chooser wraps the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shared.length() > 0);

        tap(photo.findViewById(R.id.btnDownload));
        // The file name joins the series title and the id of its first banner under
        // Pictures/Drasavik.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Drasavik/" + KESTREL + "-" + db.getBannerDAO().getBySerie(5001L).get(0).getBannerId() + ".jpg");
        // Without the storage permission nothing is written; the same button asks again and, once
        // granted, saves the photo and shows a toast.
        answerPermission(photo, PackageManager.PERMISSION_DENIED);
        assertFalse(saved.exists());
        tap(photo.findViewById(R.id.btnDownload));
        answerPermission(photo, PackageManager.PERMISSION_GRANTED);
        assertTrue(saved.length() > 0);
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());

        // Where Pictures/Drasavik cannot be written, nothing is said to be saved.
        assertTrue(saved.delete() && saved.getParentFile().delete() && saved.getParentFile().createNewFile());
        int toasts = ShadowToast.shownToastCount();
        tap(photo.findViewById(R.id.btnDownload));
        // A second of looper time gives the failing save time to finish before toasts are counted.
        pass(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ------------------------------------------------------------------------------- user steps

    /** Home's search button (launching the app first if need be), then the result named name. */
    private SerieActivity openFromSearch(String name) {
        // No screen yet means the app has not been started; the first dialog shown at launch is
        // closed so the search button can be reached.
        if (host.top() == null) {
            host.launch();
            ShadowDialog.getLatestDialog().dismiss();
        }
        if (host.top() instanceof HomeActivity) {
            tap(host.top().findViewById(R.id.homeSearchButton));
        }
        // Searches the whole window for the result's title, then climbs its parents to the first
        // one that holds one of the two open buttons.
        View view = find(host.top(PreSearchActivity.class).getWindow().getDecorView(), name);
        while (view.findViewById(R.id.ssvBtn) == null && view.findViewById(R.id.spaBtn) == null) {
            view = (View) view.getParent();
        }
        // ssvBtn is taken when both exist.
        tap(view.findViewById(view.findViewById(R.id.ssvBtn) != null ? R.id.ssvBtn : R.id.spaBtn));
        return host.top(SerieActivity.class);
    }

    private SerieActivity follow(String name) {
        // Taps follow on the opened screen, so the series is downloaded and the screen stays open
        // for the caller.
        SerieActivity serie = openFromSearch(name);
        tap(serie.followSerieBtn);
        return serie;
    }

    private PhotoActivity openPhoto(int index) {
        SerieActivity serie = follow(KESTREL);
        tap(serie.photosBtn);
        RecyclerView grid = (RecyclerView) serie.findViewById(R.id.photoGridView);
        assertEquals(4, grid.getAdapter().getItemCount());
        tap(grid.findViewHolderForAdapterPosition(index).itemView);
        PhotoActivity photo = host.top(PhotoActivity.class);
        // Waits up to 50 x 100 ms of looper time for the shown page to get its image, since the
        // image may not be there when the screen opens.
        for (int i = 0; i < 50 && currentImage(photo).getDrawable() == null; i++) {
            pass(100);
        }
        return photo;
    }

    private void close(SerieActivity serie) {
        tap(serie.findViewById(R.id.serieCloseBtn));
    }

    private void tap(View view) {
        // Every user step settles the host after the action, so callers assert directly.
        view.performClick();
        host.settle();
    }

    private void pass(long ms) {
        // Advances the main looper's clock by ms, running the delayed work that falls due, then
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private PopupMenu menu(SerieActivity serie) {
        tap(serie.menuBtn);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void pick(PopupMenu menu, int itemId) {
        // Calls the menu's click listener for the item directly, as a tap on the item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        host.settle();
    }

    private void tapRow(RecyclerView list, String name) {
        tap(row(list, name));
    }

    /** A finger rests on the list row until the long press fires. */
    private void longPress(ListView list, int position) {
        View row = row(list, position);
        // The down and up events land in the middle of the row in list coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down for 1000 ms of looper time, longer than the platform's long-press
        // timeout.
        pass(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    /** One finger taps the view (spread 0), or two fingers spread apart by spread pixels each. */
    private void touch(View view, float spread) {
        // Taps are centred on the view; both pointers start 100 px either side of centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x - 100;
        coords[1].x = x + 100;
        coords[0].y = coords[1].y = y;
        // With one pointer the tap lands at coords[0], 100 px left of centre.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        if (spread > 0) {
            // The second finger goes down with its index shifted into the action, then 10 moves
            // each spread the fingers by spread / 10 more, 16 ms apart.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            for (int i = 1; i <= 10; i++) {
                coords[0].x = x - 100 - spread * i / 10;
                coords[1].x = x + 100 + spread * i / 10;
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 16 * i, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The last up comes 50 ms after a tap or 210 ms after a pinch, ending the gesture after
        // the second finger is lifted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + (spread > 0 ? 210 : 50), MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Half a second lets the tap's delayed work run before the caller checks the bar or the
        // matrix.
        pass(500);
    }

    /** Android asks the user for the permission the screen requested and gives the answer. */
    private void answerPermission(PhotoActivity photo, int result) {
        // The screen must have requested exactly the storage write permission before an answer is
        // given.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(photo).getLastRequestedPermission().requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application first keeps a later permission check consistent
            // with the answer.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        photo.onRequestPermissionsResult(shadowOf(photo).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        // On a grant, waits up to 30 x 100 ms of looper time for the save to report with a toast;
        // a denial does not wait.
        for (int i = 0; i < 30 && result == PackageManager.PERMISSION_GRANTED && ShadowToast.getTextOfLatestToast() == null; i++) {
            pass(100);
        }
        host.settle();
    }

    /** The screen the intent starts (from outside the app) closes at once. */
    private void assertClosesAtOnce(Intent intent) {
        // Only entries added to visited after this size come from the launch below.
        int started = host.visited.size();
        android.app.Activity top = host.top();
        host.launch(intent);
        // The first screen visited by the launch is the intent's class, compared by its simple
        // name.
        assertTrue(intent.getComponent().getClassName().endsWith("." + host.visited.get(started)));
        // The previous screen is on top again, so the launched one finished itself.
        assertEquals(top, host.top());
    }

    // ---------------------------------------------------------------------------------- reading

    private static ImageView currentImage(PhotoActivity photo) {
        ViewPager pager = photo.viewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one on screen.
            if (page.getLeft() == pager.getScrollX()) {
                return (ImageView) page.findViewById(R.id.pfsImage);
            }
        }
        throw new AssertionError("no page shown");
    }

    private View row(ListView list, int position) {
        // Rows outside the visible range are not children, so the list is scrolled to the position
        // and settled first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            host.settle();
        }
        // Children are indexed from the first visible row: position 10 with first visible 8 is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View row(RecyclerView list, String name) {
        View view = find(list, name);
        // Climbs from the matching TextView to the list's direct child, the row that takes the
        // click.
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The visible TextView showing exactly text, under root. */
    private static View find(View root, String text) {
        // Depth-first through the tree; the first exact match in child order wins, and null means
        // no match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(android.app.Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(activity, id));
        }
        return texts;
    }

    private static List<String> titles(RecyclerView list, int id) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are read, so rows scrolled off screen are not listed.
            titles.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return titles;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when the latest dialog is not showing, so a dismissed earlier dialog's message
        // never matches an expectation.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private List<Boolean> watched(long serieId, int season) {
        List<Boolean> watched = new ArrayList<>();
        // Season id is serieId * 100 + season: series 5001, season 1 gives 500101; episodes come
        // in the DAO's order.
        for (Episode episode : db.getEpisodeDAO().getBySeason(serieId * 100 + season)) {
            watched.add(episode.isWatched());
        }
        return watched;
    }

    /** The series of the episodes the alarms set will notify. */
    private List<Long> alarmedSeries() {
        List<Long> series = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : host.alarms()) {
            PendingIntent operation = alarm.operation;
            // Integer division drops season and number from the id: 50010101 / 10000 is 5001.
            series.add(shadowOf(operation).getSavedIntent().getLongExtra("episodeId", 0) / 10000);
        }
        return series;
    }

    private static Calendar daysFromToday(int days) {
        Calendar day = new GregorianCalendar();
        // Only the date moves; the current time of day is kept.
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

}
