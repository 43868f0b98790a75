/*
 * Drives the discover screens end to end under Robolectric through a Host that setUp makes fresh
 * and tearDown closes, so no open activity or static state carries from one test to the next. Most
 * tests begin at openPreSearch, which launches the app, dismisses the first alert dialog and taps
 * Home's search button. After that, each tap goes through click, which settles the host so the
 * activity the tap starts is on top before the next assertion. texts and find walk view trees
 * depth first to read a screen, and scrollToEnd, pick and pickDate play the gestures that paged
 * lists, auto-complete inputs and date fields need.
 */
package com.drasavik.drasavik;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.drasavik.drasavik.activities.ActorActivity;
import com.drasavik.drasavik.activities.AdvancedSearchActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.PreSearchActivity;
import com.drasavik.drasavik.activities.SearchActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.activities.fragments.AdvancedSearchActivityFragment;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.dao.TrendDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12-17: discover previews, paged lists, search, advanced search, similar series, actor page.
 * Paged lists run in landscape, where a page of the server (4 rows) overflows the list. Native
 * graphics give the window the visibility the search field's suggestions need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverJobsTest {

    /**
     * Every helper below turns this host's main looper through settle.
     */
    private Host host;

    @Before
    public void setUp() {
        // Resets the process statics and starts the server before any activity exists.
        host = Host.start();
    }

    @After
    public void tearDown() {
        // Ends the activities and services this test left and clears statics, so the next test's
        // Host starts from nothing.
        host.close();
    }

    private PreSearchActivity openPreSearch() {
        host.launch();
        // getLatestAlertDialog is null when the launch shows no alert dialog, and this line then
        // throws; the dialog is dismissed before Home's button is tapped.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        host.top(HomeActivity.class).findViewById(R.id.homeSearchButton).performClick();
        // Settling lets the host put the started PreSearchActivity on its stack; host.top then
        // fails if the tap opened anything else.
        host.settle();
        return host.top(PreSearchActivity.class);
    }

    /** The texts under a view, in layout order, leaving out empty ones. */
    private static List<String> texts(View view) {
        List<String> res = new ArrayList<>();
        // A TextView is never descended into, an empty one adds nothing, and a view that is
        // neither a TextView nor a group adds nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            res.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are taken in index order, so a row holding a title view and a genres view
            // gives [title, genres].
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                res.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return res;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, pre-order: the view itself wins when it matches, else the first match among
        // its children in index order, else null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test ends the loop at once for a view that is not a group, so leaves need
        // no separate case.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T res = find(((ViewGroup) view).getChildAt(i), type);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    private void click(View view) {
        view.performClick();
        // Settling after the tap means any activity it started is on the stack, and any service
        // has run, before the caller reads host.top.
        host.settle();
    }

    /** The user scrolls the list to its end a few times; returns the rows it holds. */
    private int scrollToEnd(RecyclerView list) {
        // Three passes, each settling, so a page loaded by reaching the end can be followed by
        // another; 10000 px exceeds any page here.
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, 10000);
            host.settle();
        }
        // Counts the adapter's items, not the children laid out, so rows scrolled off screen are
        // counted too.
        return list.getAdapter().getItemCount();
    }

    @Test
    public void job12_previewsFillThenATapOpensTheSeries() {
        PreSearchActivity pre = openPreSearch();

        // Trakt's show with no TMDB id is left out of the trending ones.
        assertTrue(texts(pre.trendingCard).containsAll(Arrays.asList("The Kestrel Files", "Starward Academy", "Iron Meridian")));
        assertTrue(texts(pre.popularCard).containsAll(Arrays.asList("Starward Academy", "The Kestrel Files", "Iron Meridian", "Lantern Street")));
        // The first six texts of the waiting list, in order; subList throws if fewer than six
        // show.
        assertEquals(Arrays.asList("Harbor Lights", "The Kestrel Files", "Kestrel Rising", "Midnight Bakery", "Lantern Street", "Starward Academy"),
                texts(pre.waitingList).subList(0, 6));
        // Page 1 of each list is cached for the next opening.
        TrendDAO cache = DatabaseHelper.getHelper(host.app).getTrendDAO();
        // Comparing one list of the three sizes reports all of them on a failure: getAll(true),
        // getAll(false) and getAll(false, true) must hold 9, 4 and 6 rows.
        assertEquals(Arrays.asList(9, 4, 6), Arrays.asList(cache.getAll(true).size(), cache.getAll(false).size(), cache.getAll(false, true).size()));

        // scFirst is the first series of the trending card; its ssvBtn opens that series' page.
        click(pre.trendingCard.findViewById(R.id.scFirst).findViewById(R.id.ssvBtn));
        SerieActivity serie = host.top(SerieActivity.class);
        assertTrue(texts(serie.findViewById(R.id.topContainer)).contains("The Kestrel Files"));
        assertEquals(View.VISIBLE, serie.findViewById(R.id.serieAddButton).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void job13_seeAllPagesToTheLastPage() throws Exception {
        PreSearchActivity pre = openPreSearch();
        click(pre.popularCard.findViewById(R.id.scSeeAll));
        SearchActivity popular = host.top(SearchActivity.class);
        assertEquals("Popular", popular.getTitle());
        // 10 series, 4 a page: the third page is the last. The second fails once and is asked
        // again at the next scroll to the end.
        ReplacementServer.start().failNext("/tmdb/3/tv/popular", 1);
        // This first pass meets the failed request, so the list stops after page 1.
        scrollToEnd(popular.searchList);
        // Back to the top, so the next scrollToEnd reaches the end again and asks for page 2 once
        // more.
        popular.searchList.scrollBy(0, -10000);
        // With 4 a page: 4 + 4 + 2 = 10 once pages 2 and 3 arrive.
        assertEquals(10, scrollToEnd(popular.searchList));
        assertTrue(texts(popular.searchList).contains("The Quiet Field"));

        // Back finishes the results screen; the host resumes PreSearchActivity below it, whose
        // views can be tapped again.
        host.back();
        click(pre.findViewById(R.id.waitingSeeAll));
        SearchActivity waiting = host.top(SearchActivity.class);
        assertEquals("Most awaited", waiting.getTitle());
        assertEquals(9, scrollToEnd(waiting.searchList));

        host.back();
        click(pre.trendingCard.findViewById(R.id.scSeeAll));
        assertEquals(9, scrollToEnd(host.top(SearchActivity.class).searchList));
    }

    @Test
    @Config(qualifiers = "land")
    public void job14_searchFieldListsPagesAndKeepsTheQuery() throws Exception {
        PreSearchActivity pre = openPreSearch();
        // Submitting with true runs the search as pressing enter would; the query becomes the
        // results screen's title.
        find(pre.findViewById(R.id.toolbar), SearchView.class).setQuery("er", true);
        host.settle();
        SearchActivity search = host.top(SearchActivity.class);
        assertEquals("er", search.getTitle());
        // Child 0 is the first row laid out, which is the first result while the list is at its
        // top.
        View first = search.searchList.getChildAt(0);
        assertEquals(Arrays.asList("The Kestrel Files", "Crime, Mystery"), texts(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.staFollowBtn).getVisibility());
        // The second page fails once: the next scroll to the end asks for it again.
        ReplacementServer.start().failNext("/tmdb/3/search/tv", 1);
        scrollToEnd(search.searchList);
        search.searchList.scrollBy(0, -10000);
        // 4 rows from page 1 plus 2 from page 2 once it is asked again give 6.
        assertEquals(6, scrollToEnd(search.searchList));
        assertTrue(texts(search.searchList).contains("Paper Moons"));

        SearchView field = find(search.findViewById(R.id.toolbar), SearchView.class);
        field.setQuery("zzz", true);
        host.settle();
        // assertSame shows no new activity was started, since the host would have put it on top.
        assertSame(search, host.top());
        assertEquals(View.VISIBLE, search.noResult.getVisibility());
        assertEquals(View.GONE, search.searchList.getVisibility());

        // The field offers the saved query back.
        field.setQuery("e", false);
        Cursor suggestions = null;
        // Suggestions are filtered asynchronously, so this polls up to 100 times at 50 ms, about 5
        // s; the real sleep gives that work time between settles.
        for (int i = 0; i < 100 && (suggestions == null || suggestions.getCount() == 0); i++) {
            Thread.sleep(50);
            host.settle();
            suggestions = field.getSuggestionsAdapter().getCursor();
        }
        // moveToFirst is false on an empty cursor, so a timeout in the loop fails here.
        assertTrue(suggestions.moveToFirst());
        assertEquals("er", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    /** Types the start of a name and taps the first suggestion. */
    private void pick(AutoCompleteTextView input, String typed) {
        // Focus comes first, since the drop-down is shown for the focused input.
        input.requestFocus();
        input.setText(typed);
        // Waits up to 100 × 50 ms for the filter to narrow the adapter to at most one entry, so
        // item 0 is the match for the typed text; if it never narrows, item 0 is tapped anyway.
        for (int i = 0; i < 100 && input.getAdapter().getCount() > 1; i++) {
            SystemClock.sleep(50);
            host.settle();
        }
        // Android shows the drop-down to the focused window once the filter is done.
        input.showDropDown();
        host.settle();
        // The latest popup list is the one showDropDown just opened.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        host.settle();
    }

    private void pickDate(TextView field) {
        // Focusing the field is expected to open a DatePickerDialog; the cast below fails if the
        // latest dialog is another kind.
        field.requestFocus();
        host.settle();
        // The positive button accepts the date the dialog opened with.
        click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void job15_advancedSearchByChipsAndDates() {
        PreSearchActivity pre = openPreSearch();
        // Clicks the menu item through the activity's shadow, as a tap on the toolbar entry would.
        shadowOf(pre).clickMenuItem(R.id.menu_search_advanced);
        host.settle();
        AdvancedSearchActivity advanced = host.top(AdvancedSearchActivity.class);
        AdvancedSearchActivityFragment form = advanced.fragmentForm;

        pick(form.genreInput, "Dr");
        // A picked suggestion becomes a chip and the input is emptied.
        assertEquals("", form.genreInput.getText().toString());
        pick(form.genreInput, "Cr");
        pick(form.genreInput, "Dr");
        // Drama picked twice is refused: no third chip, and the text stays for the user to see.
        assertEquals(Arrays.asList("Drama", "Crime"), texts(form.genreList));
        assertEquals("Drama", form.genreInput.getText().toString());
        // Tapping the second chip removes it, leaving only the first.
        click(form.genreList.getChildAt(1));
        assertEquals(Arrays.asList("Drama"), texts(form.genreList));
        pick(form.networkInput, "BB");
        pick(form.networkInput, "Net");
        assertEquals(Arrays.asList("BBC One", "Netflix"), texts(form.networkList));

        // Before today; after today, then cleared with the cross at the field's right.
        pickDate(form.btnBefore);
        pickDate(form.btnAfter);
        assertNotEquals("", form.btnAfter.getText().toString());
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP 5 px in from the field's right edge stands for the tap on the cross;
        // no ACTION_DOWN precedes it.
        form.btnAfter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, form.btnAfter.getRight() - 5, 10, 0));
        assertEquals("", form.btnAfter.getText().toString());

        click(advanced.findViewById(R.id.aasFabSearchButton));
        SearchActivity results = host.top(SearchActivity.class);
        // Drama on BBC One or Netflix: Harbor Lights airs after today, Lantern Street before.
        assertEquals(Arrays.asList("Lantern Street", "Drama, Crime"), texts(results.searchList));
    }

    /** Opens the first trending series and follows it, as a user does before its menu and cast exist. */
    private SerieActivity followedKestrelFiles() {
        PreSearchActivity pre = openPreSearch();
        click(pre.trendingCard.findViewById(R.id.scFirst).findViewById(R.id.ssvBtn));
        SerieActivity serie = host.top(SerieActivity.class);
        // The add button follows the series; the SerieActivity stays on top and is returned.
        click(serie.findViewById(R.id.serieAddButton));
        return serie;
    }

    @Test
    public void job16_similarListsTheSeriesSharingAGenre() {
        SerieActivity serie = followedKestrelFiles();
        // The menu button shows a PopupMenu; its listener is then called directly with the similar
        // item, as a tap on that entry would.
        click(serie.findViewById(R.id.serieMenuBtn));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.serie_action_similar));
        host.settle();
        SearchActivity similar = host.top(SearchActivity.class);
        assertEquals("Similar series", similar.getTitle());
        // Crime or Mystery, as The Kestrel Files.
        assertEquals(Arrays.asList("Lantern Street", "Drama, Crime", "Harbor Lights", "Drama, Mystery", "Kestrel Rising",
                "Crime, Action & Adventure"), texts(similar.searchList));
    }

    @Test
    public void job17_actorPageShowsPhotoTintAndSeries() {
        SerieActivity serie = followedKestrelFiles();
        RecyclerView cast = serie.findViewById(R.id.actorInfoList);
        assertEquals(Arrays.asList("Mara Quinlan", "Ada Kestrel"), texts(cast.getChildAt(0)));
        // Tapping the first cast row opens the actor page for that actor.
        click(cast.getChildAt(0));

        ActorActivity actor = host.top(ActorActivity.class);
        assertEquals("Mara Quinlan", actor.actorName.getText().toString());
        // The detail counts the series listed below: three title and genre pairs.
        assertEquals("3 series", actor.actorDetail.getText().toString());
        assertEquals(Arrays.asList("The Kestrel Files", "Crime, Mystery", "Harbor Lights", "Drama, Mystery", "Kestrel Rising",
                "Crime, Action & Adventure"), texts(actor.resultList));
        // The same dark muted swatch is computed from the bitmap the page shows, with 0 as the
        // fallback when the photo has none.
        Palette photo = Palette.from(((BitmapDrawable) actor.actorImage.getDrawable()).getBitmap()).generate();
        assertEquals(photo.getDarkMutedColor(0), ((ColorDrawable) actor.actorHeader.getBackground()).getColor());
    }
}
