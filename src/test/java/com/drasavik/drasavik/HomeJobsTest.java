/*
 * Tests Home's screens from a cold start, with a fresh Host per test. follow builds a search
 * result for each id, opens SerieActivity with it, taps follow and closes the page, so Home then
 * lists those series. markInAccount writes into the signed-in user's account node as another
 * device would, and host.account reads it back. Row checks use Host.rows, one string per laid-out
 * child with "|" after each shown text. swipe, tapRow, menu and pass stand for user gestures and
 * elapsed time on the main looper.
 */
package com.drasavik.drasavik;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.utils.RateUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's jobs (7-11, 40, 41) from their start, on series followed through a search result's follow
 * button and downloaded from the replacement server. Episode ids: serie * 10000 + season * 100 + n.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * One day in milliseconds; the long literal keeps 40 * DAY and days * DAY in long arithmetic,
     * where int would overflow.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void homeListsSeriesToWatchAndFollowsAccountChanges() {
        HomeActivity home = follow(5004);
        // With only this series followed, Home's "no more" container shows; following three more
        // hides it.
        assertEquals(View.VISIBLE, home.noMoreContainer.getVisibility());
        follow(5008, 5002, 5003);
        assertEquals(View.GONE, home.noMoreContainer.getVisibility());
        // Each row string gives the series title, its next episode, then a third text.
        assertEquals(Arrays.asList("Lantern Street|S01E01 Lamplighter|5|", "Copper Valley|S01E01 The Seam|8|",
                "Starward Academy|S01E01 Orientation|5|"), Host.rows(home.serieListView));
        assertEquals("Lantern Street - S01E01", home.headerEpisodeTitle.getText().toString());

        // Another device marks Lantern Street's first episode watched: the row follows at once.
        markInAccount(50080101L, 5008L, System.currentTimeMillis());
        assertEquals("Lantern Street|S01E02 Confession|4|", Host.rows(home.serieListView).get(0));
    }

    @Test
    public void swipesMarkNextOrAllEpisodesUnlessCancelled() {
        HomeActivity home = follow(5008, 5002, 5003);
        // A drag of -250 px goes left and turns row 0 into the single-episode banner with Cancel.
        swipe(home.serieListView, 0, -250);
        assertEquals("Episode marked as watched|Cancel|", Host.rows(home.serieListView).get(0));
        // A drag of +250 px goes right and offers marking all of row 1's episodes.
        swipe(home.serieListView, 1, 250);
        assertEquals("All episodes marked as watched|Cancel|", Host.rows(home.serieListView).get(1));
        swipe(home.serieListView, 2, -250);
        // Row 2's pending mark is cancelled before its delay runs out.
        tapRow(home.serieListView, 2, R.id.homeSerieCancelBtn);
        // Scrolling recycles the first row's view for the third series before the marks are made.
        home.serieListView.getAdapter().bindViewHolder(home.serieListView.findViewHolderForAdapterPosition(0), 2);
        // 5 s on the main looper lets the marks still pending on rows 0 and 1 commit.
        pass(5000);

        // Lantern Street moved on to its next episode, Copper Valley left the list with everything
        // watched, and Starward Academy is unchanged.
        assertEquals(Arrays.asList("Lantern Street|S01E02 Confession|4|", "Starward Academy|S01E01 Orientation|5|"),
                Host.rows(home.serieListView));
        DatabaseHelper db = DatabaseHelper.getHelper(host.app);
        assertEquals(0, db.countEpisodeToWatch(5002L));
        // 5003 keeps its 5 episodes to watch, because the cancel marked nothing.
        assertEquals(5, db.countEpisodeToWatch(5003L));
        db.close();
        assertEquals(true, host.account("episodes/50080101/watched"));
        // 50020204 is serie 5002, season 02, episode 04, written by the mark-all swipe.
        assertEquals(true, host.account("episodes/50020204/watched"));
        // 9 episode nodes in all: the one from the left swipe plus 8 from marking all of 5002.
        assertEquals(9, ((Map<?, ?>) host.account("episodes")).size());
        assertNull(host.account("episodes/50030101"));
    }

    @Test
    public void watchButtonOpensTheFilteredGridOfFollowedSeries() {
        HomeActivity home = follow(5008, 5004, 5010);
        home.findViewById(R.id.homeWatchBtn).performClick();
        host.settle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.serieGridView);
        // Cells in grid order; a cell for a series not yet aired shows its delay first.
        assertEquals(Arrays.asList("in 30 d|Harbor Lights|", "Kestrel Rising|", "5|Lantern Street|"), Host.rows(grid));
        EditText filter = (EditText) home.findViewById(R.id.fslSearchInput);
        // Mixed case "sTrEeT" still matches Lantern Street, so the filter ignores case.
        filter.setText("sTrEeT");
        // 1 s on the looper lets the filter's delayed run happen before the cells are read.
        pass(1000);
        assertEquals(Arrays.asList("5|Lantern Street|"), Host.rows(grid));
        filter.setText("");
        pass(1000);
        assertEquals(3, Host.rows(grid).size());

        // viewId 0 taps the whole cell; the second cell opens its series.
        tapRow(grid, 1, 0);
        assertEquals("Kestrel Rising", ((TextView) host.top(SerieActivity.class).findViewById(R.id.serieTitleView)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void calendarListsComingEpisodesOfFollowedSeries() {
        HomeActivity home = follow(5001, 5004, 5007);
        home.calBtn.performClick();
        host.settle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.fcCalendarList);
        List<String> rows = Host.rows(list);
        // Index of the Announced header; the three rows above it are dated 7 days apart: 30, 37,
        // 44.
        int announced = rows.indexOf("Announced|");
        assertEquals(Arrays.asList("Harbor Lights|S01E01 Pilot|in 30 d|", "Harbor Lights|S01E02 The Wreck|in 37 d|",
                "Harbor Lights|S01E03 Salvage|in 44 d|"), rows.subList(announced - 3, announced));
        assertTrue(rows.indexOf("Soon|") < announced - 3);
        // The rows after Announced are compared as a set, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("The Kestrel Files|S02E07 Episode 7|", "The Quiet Field|S02E01 Episode 1|")),
                new HashSet<>(rows.subList(announced + 1, rows.size())));
        assertTrue(rows.contains("The Kestrel Files|S02E05 Undertow|in 7 d|"));

        // Tapping the Pilot row starts SerieActivity then EpisodeActivity, the last two names in
        // host.visited.
        tapRow(list, announced - 3, 0);
        assertEquals(Arrays.asList("SerieActivity", "EpisodeActivity"), host.visited.subList(host.visited.size() - 2, host.visited.size()));
        assertEquals("Pilot", ((TextView) host.top(EpisodeActivity.class).findViewById(R.id.episode_info_title)).getText().toString());
    }

    @Test
    public void historyPagesWatchedEpisodesAndClosesFromTheMenu() {
        HomeActivity home = follow(5002, 5008, 5003, 5001);
        // 50030101 is Starward Academy's first episode, dated 40 days back; it ends last, under
        // the Long ago header.
        markInAccount(50030101L, 5003L, System.currentTimeMillis() - 40 * DAY);
        // Right swipes mark all episodes of the first three rows; pass then lets the delayed marks
        // commit.
        swipe(home.serieListView, 0, 250);
        swipe(home.serieListView, 1, 250);
        swipe(home.serieListView, 2, 250);
        pass(5000);

        menu(home, R.id.home_show_history);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.fhCalendarList);
        // The first page of the history holds 12 rows.
        assertEquals(12, list.getAdapter().getItemCount());
        // The list is told of every row a page adds, as RecyclerView needs.
        final int[] told = {12};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told[0] -= itemCount;
            }
        });
        // Scrolling to the last row loads the next page: 12 becomes 22, then 25.
        list.scrollToPosition(11);
        host.settle();
        assertEquals(22, list.getAdapter().getItemCount());
        list.scrollToPosition(21);
        host.settle();
        assertEquals(25, list.getAdapter().getItemCount());
        // 12 + 10 + 3 inserted, none removed: every added row was notified.
        assertEquals(25, told[0]);
        list.scrollToPosition(24);
        host.settle();
        List<String> rows = Host.rows(list);
        // The header sits second to last, above the oldest entry.
        assertEquals("Long ago|", rows.get(rows.size() - 2));
        assertTrue(rows.get(rows.size() - 1).startsWith("Starward Academy|S01E01 Orientation|"));

        home.findViewById(R.id.hisCloseBtn).performClick();
        // 1 s lets the close run before the history view is gone.
        pass(1000);
        assertNull(home.findViewById(R.id.fhCalendarList));
        menu(home, R.id.home_show_history);
        assertTrue(home.findViewById(R.id.fhCalendarList) != null);
        // A second pick of the same menu item closes the history again.
        menu(home, R.id.home_show_history);
        pass(1000);
        assertNull(home.findViewById(R.id.fhCalendarList));
    }

    @Test
    public void suggestionSendsAnEmail() {
        // With no ids, follow only launches the app and dismisses its dialog.
        HomeActivity home = follow();
        menu(home, R.id.home_suggest);
        // The mail is wrapped in a chooser, so the ACTION_SEND sits in EXTRA_INTENT of the last
        // intent sent outside.
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("support@feedback.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Drasavik - Android - Suggestion", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void ratePromptEndsTheListAfterEnoughOpensAndDays() {
        // FIRST_OPEN 6 days back plus two more opens make the prompt due; it shows as the second
        // row.
        HomeActivity home = reopenAfterDays(follow(5008), 6);
        assertEquals("Do you enjoy DrasaVik?|Not really|Yes!|", Host.rows(home.serieListView).get(1));
        tapRow(home.serieListView, 1, R.id.rate_no);
        assertEquals("Would you tell us what to improve?|No, thanks|OK, sure|", Host.rows(home.serieListView).get(1));
        tapRow(home.serieListView, 1, R.id.rate_yes);
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Drasavik - Android - Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Answering no, then agreeing to say what to improve, sends a feedback mail and clears the
        // rate status.
        assertFalse(RateUtils.getRateStatus(home));

        home = reopenAfterDays(home, 6);
        tapRow(home.serieListView, 1, R.id.rate_no);
        tapRow(home.serieListView, 1, R.id.rate_no);
        // Two refusals in a row reset OPEN_COUNT to 0.
        assertEquals(0, Tools.getPrefInt(home, RateUtils.OPEN_COUNT));

        // The rate row cannot be swiped; with no store app a toast shows and the prompt stays due.
        home = reopenAfterDays(home, 6);
        swipe(home.serieListView, 1, -250);
        assertEquals("Do you enjoy DrasaVik?|Not really|Yes!|", Host.rows(home.serieListView).get(1));
        tapRow(home.serieListView, 1, R.id.rate_yes);
        assertEquals("Would you rate us on the store?|No, thanks|OK, sure|", Host.rows(home.serieListView).get(1));
        // With checkActivities on, startActivity fails for intents nothing resolves, as with no
        // store app installed.
        shadowOf(host.app).checkActivities(true);
        tapRow(home.serieListView, 1, R.id.rate_yes);
        assertEquals(home.getString(R.string.couldnt_launch_market), ShadowToast.getTextOfLatestToast());
        // The status stays true, so the prompt is still due.
        assertTrue(RateUtils.getRateStatus(home));
        // With the check off, the store intent goes through and is recorded in host.outside.
        shadowOf(host.app).checkActivities(false);
        tapRow(home.serieListView, 1, R.id.rate_yes);
        assertEquals("market://details?id=com.drasavik.drasavik", host.outside.get(host.outside.size() - 1).getDataString());
        assertFalse(RateUtils.getRateStatus(home));
    }

    // ------------------------------------------------------------------------------------ helpers

    /** Launches the app once, then follows each series from its search result's follow button. */
    private HomeActivity follow(long... ids) {
        // Only the first call launches; later calls start from whatever is on top, and
        // getLatestDialog must find the launch's dialog.
        if (host.top() == null) {
            host.launch();
            ShadowDialog.getLatestDialog().dismiss();
        }
        for (long id : ids) {
            // Only the id and a name are set on the result handed over in the searchSerie extra.
            SearchResponse.SearchResult result = new SearchResponse.SearchResult();
            result.setId(id);
            result.setName("Serie " + id);
            Intent intent = new Intent(host.top(), SerieActivity.class);
            intent.putExtra("searchSerie", result);
            host.top().startActivity(intent);
            host.settle();
            host.top(SerieActivity.class).followSerieBtn.performClick();
            host.settle();
            // Closing returns to the activity below, so each id starts from Home; the final
            // top(HomeActivity) fails otherwise.
            host.top(SerieActivity.class).findViewById(R.id.serieCloseBtn).performClick();
            host.settle();
        }
        return host.top(HomeActivity.class);
    }

    /** Leaves Home and opens the app twice, the days having passed since the first open. */
    private HomeActivity reopenAfterDays(HomeActivity home, int days) {
        // days * DAY stays long because DAY is long, and the value is stored as a Date.
        Tools.setPrefValue(home, RateUtils.FIRST_OPEN, new Date(System.currentTimeMillis() - days * DAY));
        // Each round leaves Home with Back and opens the app again, so two rounds count two opens.
        for (int i = 0; i < 2; i++) {
            host.back();
            host.launch();
        }
        return host.top(HomeActivity.class);
    }

    /** Lets time pass on the main looper (animations, delayed commits), then settles. */
    private void pass(long ms) {
        // idleFor advances the looper's clock and runs the delayed tasks due within ms; settle
        // then follows whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void menu(HomeActivity home, int itemId) {
        home.menuBtn.performClick();
        host.settle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item, as a tap on that menu entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        host.settle();
    }

    /** A finger drags the row dx pixels sideways and lifts. */
    private void swipe(RecyclerView list, int position, float dx) {
        // findViewHolderForAdapterPosition is null for a row not laid out, so position must be on
        // screen.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart, each a tenth of dx further; dx -250 gives -25, -50 … -250, and
        // the up at 176 ms lands at the full offset.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + dx, y, 0));
        // 1 s lets the swipe's animation and the follow-up on the row run.
        pass(1000);
    }

    /** Taps the row at the position, or the view of that id inside it. */
    private void tapRow(RecyclerView list, int position, int viewId) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        host.settle();
    }

    private DatabaseReference accountNode(String path) {
        // The path sits under users and the signed-in user's id, so a user must be signed in.
        return FirebaseDatabase.getInstance().getReference().child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(path);
    }

    /** Another device marks the episode watched in the account. */
    private void markInAccount(Long episodeId, Long serieId, long watchDate) {
        // The fields go in as one update: watched, the series id, the watch date, and lastRead set
        // by the server clock through ServerValue.TIMESTAMP.
        Map<String, Object> map = new HashMap<>();
        map.put("watched", true);
        map.put("serieId", serieId);
        map.put("watchDate", watchDate);
        map.put("lastRead", ServerValue.TIMESTAMP);
        // updateChildren merges these fields into the episode node and leaves its other children
        // as they are.
        accountNode("episodes/" + episodeId).updateChildren(map);
        host.settle();
    }

}
