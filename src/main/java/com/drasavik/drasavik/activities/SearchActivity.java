/*
 * Shows a scrolling list of series results and pages through them as the user scrolls. onCreate
 * starts the first request, either a text query from a search intent or a trending, popular,
 * waiting, similar or advanced listing chosen by an int extra, and shows an animated loader.
 * Results arrive as SearchEvent objects on the main thread. A first page with results builds or
 * refreshes the adapter and stores an ISearchCaller that repeats the same kind of request.
 * SearchScrollListener uses that caller to fetch later pages, and it shares its page, totalPage
 * and loading fields with the event handler, which sets or rolls them back on every response.
 */
package com.drasavik.drasavik.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.adapters.SearchAdapter;
import com.drasavik.drasavik.events.tmdb.SearchEvent;
import com.drasavik.drasavik.search.SearchRecentProvider;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.drasavik.drasavik.utils.RecyclerPauseScollListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchActivity extends DrasaVikActivity implements SearchAdapter.SearchAdapterListener
{

    /**
     * Int extra holding one of the constants below. When it is missing (0) or unknown, onCreate
     * sends no request and sets no title.
     */
    public static final String SEARCH_TYPE = "com.drasavik.drasavik.search.SEARCH_TYPE";
    public static final String FROM_SERIE = "fromSerie";

    public static final String IS_LOADED = "com.drasavik.drasavik.search.IS_LOADED";
    /**
     * Long extra naming the series for SIMILAR listings. It defaults to 0 when absent.
     */
    public static final String SIMILAR_ID = "similarId";

    /**
     * Values for SEARCH_TYPE. Each of TRENDING, POPULAR, WAITING and SIMILAR asks for page 1 in
     * onCreate.
     */
    public final static int TRENDING = 1;
    public final static int POPULAR = 2;
    public final static int WAITING = 3;
    public final static int SIMILAR = 4;
    public final static int ADVANCED = 5;

    /**
     * The result list handed to the SearchAdapter when it is first built. Later pages are appended
     * to it with addAll, and its size is the adapter position of the loading row. It stays null
     * until a first page with results arrives, and it is set back to null when a first request
     * fails.
     */
    private List<SearchResponse.SearchResult> searchSeries;

    @BindView(R.id.searchContentView)
    public View mainView;

    /** loader main picto */
    @BindView(R.id.searchLoading)
    public ImageView loader;

    @BindView(R.id.searchList)
    public RecyclerView searchList;

    @BindView(R.id.searchNoResult)
    public TextView noResult;
    /**
     * Holds the paging state. The event handler writes its page, totalPage and loading fields.
     */
    private SearchScrollListener scrollListener;

    public SearchActivity() {
        super("Search", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        internalCreate(R.layout.activity_search, true);
        Intent intent = getIntent();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must stay a LinearLayoutManager, because onScrolled casts the layout manager to that
        // type to find the last visible row.
        searchList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        scrollListener = new SearchScrollListener();
        searchList.addOnScrollListener(scrollListener);
        searchList.addOnScrollListener(new RecyclerPauseScollListener(ImageLoader.getInstance(),
                true, true));

        // A search intent runs a text query. Any other launch picks the listing from the
        // SEARCH_TYPE extra.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchFromIntent(intent);
        }
        else
        {
            int type = getIntent().getIntExtra(SEARCH_TYPE, 0);
            switch (type){
                case TRENDING:
                    TmdbIntentServices.getTrending(this, 1);
                    setTitle(R.string.search_trending);
                    startLoading();
                    break;
                case POPULAR:
                    TmdbIntentServices.getPopular(this, 1);
                    setTitle(R.string.search_popular);
                    startLoading();
                    break;
                case WAITING:
                    TmdbIntentServices.getWaiting(this, 1);
                    setTitle(R.string.waiting_title);
                    startLoading();
                    break;
                case SIMILAR:
                    long similarId = getIntent().getLongExtra(SIMILAR_ID, 0);
                    TmdbIntentServices.similar(this, similarId, 1);
                    setTitle(R.string.action_similar);
                    startLoading();
                    break;
                // No request is sent here, so the loader keeps spinning until a SearchEvent
                // arrives.
                case ADVANCED:
                    startLoading();
                    setTitle(R.string.advanced_search);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the rows on return only when results exist. The adapter is set in the same
        // step that first fills searchSeries.
        if (searchSeries != null && searchSeries.size() > 0) {
            searchList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back leaves through the exit transition rather than a plain finish.
        supportFinishAfterTransition();
    }

    /**
     * Hides the list and the no-result text, then starts the loader. The cast requires the loader
     * image to hold an AnimationDrawable.
     */
    private void startLoading(){
        searchList.setVisibility(View.GONE);
        noResult.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
        ad.start();
    }

    /**
     * Only stops the animation. The event handler hides the loader itself before calling this.
     */
    private void stopLoading(){
        AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
        ad.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchEvent event){
        loader.setVisibility(View.GONE);
        // The generic event type is cast to SearchEventType, which picks the branch below and the
        // caller kind.
        SearchEvent.SearchEventType type = (SearchEvent.SearchEventType) event.getType();
        List<SearchResponse.SearchResult> resSeries = null;
        if (event.getResponse() != null) {
            resSeries = event.getResponse().getResults();
        }

        stopLoading();

        if (type == SearchEvent.SearchEventType.SEARCH_ERROR)
        {
            Toast.makeText(this, getString(R.string.error_append), Toast.LENGTH_LONG).show();
            if (searchList.getAdapter() != null && ((SearchAdapter) searchList.getAdapter()).loading) {
                // A later page failed: its loading row is taken out, and the next scroll asks for
                // that page again.
                ((SearchAdapter) searchList.getAdapter()).loading = false;
                // The loading row sits one place past the last result, at searchSeries.size().
                searchList.getAdapter().notifyItemRemoved(searchSeries.size());
                scrollListener.page--;
                scrollListener.loading = false;
            } else {
                // The first request failed, so the list is dropped. The no-result text is shown
                // only if an adapter already exists.
                searchSeries = null;

                if (searchList.getAdapter() != null) {
                    noResult.setVisibility(View.VISIBLE);
                    ((SearchAdapter) searchList.getAdapter()).loading = false;
                }
            }
        }
        else
        {
            // A page 1 response with results (re)starts the listing. Later pages are appended, and
            // an empty page 1 shows the no-result text in place of the list.
            if(event.getResponse().getPage() == 1 && resSeries != null && resSeries.size() > 0) {
                searchList.setVisibility(View.VISIBLE);
                noResult.setVisibility(View.GONE);
                // If a listing is already shown, the new results go to the adapter's animateTo and
                // searchSeries is not replaced. Otherwise a new adapter is built over resSeries,
                // which becomes the shared list.
                if (searchSeries != null && searchSeries.size() > 0) {
                    SearchAdapter adapter = (SearchAdapter)searchList.getAdapter();
                    adapter.animateTo(resSeries);
                } else {
                    searchSeries = resSeries;
                    SearchAdapter adapter = new SearchAdapter(this, this, searchSeries);
                    searchList.setAdapter(adapter);
                }
                // Picks the caller that repeats this request kind for later pages. An event type
                // not listed here keeps the previous caller.
                switch (type) {
                    case SEARCH_RESULT:
                        scrollListener.searchCaller = new SearchCaller(event.getQuery());
                        break;
                    case TRENDING:
                        scrollListener.searchCaller = new TrendCaller(false);
                        break;
                    case POPULAR:
                        scrollListener.searchCaller = new TrendCaller(true);
                        break;
                    case WAITING:
                        scrollListener.searchCaller = new WaitingCaller();
                        break;
                    case SIMILAR:
                        scrollListener.searchCaller = new SimilarCaller(event.getSimilarId());
                        break;
                    case ADVANCED:
                        scrollListener.searchCaller = new AdvancedCaller(event.getAdvancedParameters());
                        break;
                }
            } else if(event.getResponse().getPage() > 1 && resSeries != null && resSeries.size() > 0) {
                // Worked example: with 20 results shown, the loading row is at 20. When 20 more
                // arrive, row 20 is changed and rows 21 to 39 (19 rows) are inserted.
                int lastItem = searchSeries.size();
                int count = resSeries.size();
                searchSeries.addAll(resSeries);
                ((SearchAdapter) searchList.getAdapter()).loading = false;
                // the loading row at lastItem becomes the first new result, the rest are inserted after it
                searchList.getAdapter().notifyItemChanged(lastItem);
                if(count > 1) {
                    searchList.getAdapter().notifyItemRangeInserted(lastItem + 1, (count - 1));
                }
            } else if(event.getResponse().getPage() == 1) {
                searchList.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
            // Runs after every response that is not an error, empty ones included. Clearing
            // loading lets the next downward scroll ask for more.
            scrollListener.totalPage = event.getResponse().getTotal_pages();
            scrollListener.page = event.getResponse().getPage();
            scrollListener.loading = false;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search menu is inflated only for search intents. Its view opens already expanded and
        // filled with the current query, and passing false to setQuery means the query is not
        // submitted again.
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        getMenuInflater().inflate(R.menu.menu_pre_search, menu);
            MenuItem searchItem = menu.findItem(R.id.search_action);
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            if (null != searchItem) {
                SearchView searchView =
                        (SearchView) searchItem.getActionView();

                if (null != searchView) {
                    // Assumes current activity is the searchable activity
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                    String query = intent.getStringExtra(SearchManager.QUERY);
                    searchItem.expandActionView();
                    searchView.setIconified(false);
                    searchView.setQuery(query, false);
                }
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchFromIntent(intent);
        }
    }

    private void searchFromIntent(Intent intent)
    {
        // The query is saved to the recent-suggestions provider before the request is sent, and it
        // becomes the screen title.
        String query = intent.getStringExtra(SearchManager.QUERY);
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                SearchRecentProvider.AUTHORITY, SearchRecentProvider.MODE);
        suggestions.saveRecentQuery(query, null);

        TmdbIntentServices.startActionSearch(this, query);

        setTitle(query);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // finishAfterTransition exists only from API 21, so older versions fall back to a
                // plain finish.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by SearchAdapterListener. This screen does nothing with it.
     */
    @Override
    public void updateHeaderFromSearch(SearchResponse.SearchResult searchSerie) {

    }

    /**
     * Asks for a given page of whatever listing is shown. Each implementation repeats one of the
     * request kinds started in onCreate or searchFromIntent.
     */
    private interface ISearchCaller {
        void getPage(int page);
    }

    private class WaitingCaller implements ISearchCaller {
        @Override
        public void getPage(int page) {
            TmdbIntentServices.getWaiting(SearchActivity.this, page);
        }
    }

    private class TrendCaller implements ISearchCaller {
        /**
         * True asks for popular series and false asks for trending ones.
         */
        private final boolean isPopular;

        private TrendCaller(boolean popular) {
            isPopular = popular;
        }

        @Override
        public void getPage(int page) {
            if(isPopular){
                TmdbIntentServices.getPopular(SearchActivity.this, page);
            } else {
                TmdbIntentServices.getTrending(SearchActivity.this, page);
            }

        }
    }

    private class SimilarCaller implements ISearchCaller {
        private final Long serieId;

        private SimilarCaller(Long serieId) {
            this.serieId = serieId;
        }

        @Override
        public void getPage(int page) {
            TmdbIntentServices.similar(SearchActivity.this, serieId, page);
        }
    }

    private class SearchCaller implements ISearchCaller {
        private final String query;

        private SearchCaller(String query) {
            this.query = query;
        }

        @Override
        public void getPage(int page) {
            TmdbIntentServices.startActionSearch(SearchActivity.this, query, page);
        }
    }

    private class AdvancedCaller implements ISearchCaller {
        private final SearchEvent.AdvancedParameters params;

        AdvancedCaller(SearchEvent.AdvancedParameters params) {
            this.params = params;
        }

        @Override
        public void getPage(int page) {
            // Sends the stored filters again with only the page number changed.
            TmdbIntentServices.discover(SearchActivity.this, params.getDateBefore(), params.getDateAfter(), params.getGenreIds(), params.getNetworkIds(), page);
        }
    }

    private class SearchScrollListener extends RecyclerView.OnScrollListener
    {
        /**
         * Stays null until a first page with results arrives. No call can reach it before then,
         * because page and totalPage both start at 0 and fail the page < totalPage check.
         */
        private ISearchCaller searchCaller;
        private int totalPage;
        private int page;
        private boolean loading = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
            // Only downward scrolls can trigger a load.
            if (dy > 0) {
                // More pages are requested only while page is below totalPage. With page 2 of 3
                // this passes; with page 3 of 3 it does not.
                if(!loading && page < totalPage) {
                    int visibleItemCount  = lm.getChildCount();
                    int total = lm.getItemCount();
                    int firstPos = lm.findFirstVisibleItemPosition();
                    // Worked example: with 25 items, 5 children laid out and the first visible at
                    // 20, 5 + 20 >= 25, so the next page is requested.
                    if ((visibleItemCount + firstPos) >= total) {
                        // Set at once, so further scroll callbacks do not queue a second request
                        // before the posted task runs.
                        loading = true;
                        // Posting moves the adapter change out of the scroll callback, because
                        // RecyclerView rejects notify calls made during one.
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((SearchAdapter) recyclerView.getAdapter()).loading = true;
                                // Adds the loading row right after the last result. The event
                                // handler later turns it into a result or removes it.
                                recyclerView.getAdapter().notifyItemInserted(searchSeries.size());
                                // The page number is raised before the request. If that page
                                // fails, the error branch lowers it again so the same page is
                                // retried.
                                searchCaller.getPage(++page);
                            }
                        });
                    }
                }
            }
        }
    }
}
