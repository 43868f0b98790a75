/*
 * Hosts a pre-search screen with two SearchCard rows (trending, popular) and a fixed three-column
 * grid of "waiting" series, each opening SerieActivity when tapped. onCreate first fills all three
 * from locally cached lists via getHelper().getTrendDAO(), then requests page 1 of trending.
 * Results arrive as SearchEvent on the main thread and are chained: a trending result fills its
 * card and triggers the popular request, popular then triggers waiting, and waiting fills the
 * grid. The started flag, kept by the lifecycle callbacks, makes the handler drop events while the
 * activity is paused or stopped, which also halts that chain.
 */
package com.drasavik.drasavik.activities;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.events.tmdb.SearchEvent;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.drasavik.drasavik.views.DisableScrollingGridLayoutManager;
import com.drasavik.drasavik.views.SearchCard;
import com.drasavik.drasavik.views.transitions.FabTransition;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreSearchActivity extends DrasaVikActivity {

    /**
     * Intent extra; when true, the Lollipop FabTransition setup in onCreate is skipped.
     */
    public static final String FROM_SERIE="fromSerie";

    public PreSearchActivity() {
        super("PreSearch",true);
    }

    /**
     * Always shows six cells; slots without a matching result get a grey placeholder instead of a
     * poster.
     */
    public class WaitingAdapter extends RecyclerView.Adapter<WaitingAdapter.SerieHolder> {
        private List<SearchResponse.SearchResult> series;

        public List<SearchResponse.SearchResult> getSeries() {
            return series;
        }

        /**
         * Stores the given list by reference and redraws every cell; a null list is allowed and
         * turns every slot into a placeholder.
         */
        public void setSeries(List<SearchResponse.SearchResult> series) {
            this.series = series;
            notifyDataSetChanged();
        }

        @Override
        public SerieHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new SerieHolder(inflater.inflate(R.layout.serie_poster_adapter, parent, false));
        }

        @Override
        public void onBindViewHolder(final SerieHolder holder, int position) {
            // A list shorter than six leaves the later positions, e.g. 3, 4 and 5 for a three-item
            // list, bound to null.
            if (series != null && series.size() > position) {
                holder.setSerie(series.get(position));
            } else {
                holder.setSerie(null);
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at six, two rows of the three-column grid, independent of the list size; it
            // matches the six items requested from the DAO in onCreate.
            return 6;
        }

        public class SerieHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private ImageView imageView;
            private SearchResponse.SearchResult serie;

            private Button btn;

            public SerieHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.spaImage);
                textView = (TextView) itemView.findViewById(R.id.spaTitle);
                btn = (Button) itemView.findViewById(R.id.spaBtn);
                // The listener reads the serie field at click time, so it follows whatever the
                // holder was last bound to; taps on a placeholder (null) do nothing.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (serie != null) {
                            Intent intent = new Intent(PreSearchActivity.this, SerieActivity.class);
                            intent.putExtra("searchSerie", serie);

                            startActivity(intent,
                                    ActivityOptionsCompat.makeSceneTransitionAnimation(PreSearchActivity.this).toBundle());
                        }
                    }
                });
            }

            /**
             * The title is hidden on every bind and shown only if the poster fails to load, so it
             * serves as the caption over the grey fallback.
             */
            public void setSerie(SearchResponse.SearchResult serie) {
                textView.setVisibility(View.GONE);
                this.serie = serie;
                if (serie != null) {
                    textView.setText(serie.getName());
                    ImageLoader.getInstance().displayImage(serie.getPoster_path(), imageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            imageView.setImageResource(R.drawable.grey_rect);
                            textView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                } else {
                    // Clears the previous poster; the title stays hidden and keeps any earlier
                    // text.
                    imageView.setImageResource(R.drawable.grey_rect);
                }
            }
        }
    }

    /**
     * Gives a grid even spacing by splitting each horizontal gap among the columns so every cell
     * loses the same width.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Column index, e.g. position 4 with three columns is column 1.
            int column = position % spanCount; // item column

            // With spacing 15 and three columns, lefts are 15, 10, 5 and rights are 5, 10, 15, so
            // outer edges get full spacing and each cell totals 20; the first row also gets a top
            // margin, every row a bottom one.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // With spacing 15 and three columns, lefts are 0, 5, 10 and rights are 10, 5, 0,
                // so each cell totals 10 and inner gaps are 15; only rows after the first get a
                // top margin.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
    @BindView(R.id.preTrends)
    public SearchCard trendingCard;

    @BindView(R.id.prePropular)
    public SearchCard popularCard;

    @BindView(R.id.waitingList)
    public RecyclerView waitingList;

    private SearchView searchView;
    private boolean popularLoaded=false;
    private boolean waitingLoaded=false;

    private boolean started=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        internalCreate(R.layout.activity_pre_search);

        // Three columns here must match the spanCount passed to the decoration below.
        waitingList.setLayoutManager(new DisableScrollingGridLayoutManager(this, 3));
        int dpValue = 5;
        // Density is truncated to an int before scaling, e.g. 2.625 becomes 2 and the margin is 10
        // px.
        int d = (int) getResources().getDisplayMetrics().density;
        int margin = dpValue * d;
        waitingList.addItemDecoration(new GridSpacingItemDecoration(3, margin, false));
        waitingList.setAdapter(new WaitingAdapter());

        trendingCard.setSearchCardListener(new SearchCard.SearchCardListener() {
            @Override
            public void onSeeAllClick() {
                Intent intent=new Intent(PreSearchActivity.this,SearchActivity.class);
                // Trending is always reported as loaded, since its request is issued below in
                // onCreate.
                intent.putExtra(SearchActivity.IS_LOADED,true);
                intent.putExtra(SearchActivity.SEARCH_TYPE,SearchActivity.TRENDING);
                startActivity(intent);
            }

            @Override
            public void onSerieClick(SearchResponse.SearchResult serie) {
                Intent intent = new Intent(PreSearchActivity.this, SerieActivity.class);
                intent.putExtra("searchSerie", serie);

                startActivity(intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(PreSearchActivity.this).toBundle());


            }
        });

        popularCard.setSearchCardListener(new SearchCard.SearchCardListener() {
            @Override
            public void onSeeAllClick() {
                Intent intent=new Intent(PreSearchActivity.this,SearchActivity.class);
                // popularLoaded becomes true once the popular request has been issued from the
                // event handler, not when its result arrives.
                intent.putExtra(SearchActivity.IS_LOADED,popularLoaded);
                intent.putExtra(SearchActivity.SEARCH_TYPE,SearchActivity.POPULAR);
                startActivity(intent);
            }

            @Override
            public void onSerieClick(SearchResponse.SearchResult serie) {
                Intent intent = new Intent(PreSearchActivity.this, SerieActivity.class);
                intent.putExtra("searchSerie", serie);


                startActivity(intent,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(PreSearchActivity.this).toBundle());
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Tapping the toolbar opens the search field; searchView is only assigned in
            // onCreateOptionsMenu.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setIconified(false);
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View mainView = findViewById(R.id.preSearchMainView);
            if (!getIntent().getBooleanExtra(FROM_SERIE,false)) {
                FabTransition.setup(this, mainView);
            }
        }

        // Set here as well so events posted before onStart are not dropped.
        started=true;
        // Cached lists, requested in counts of 3, 4 and 6, are shown immediately and replaced when
        // network results arrive.
        List<SearchResponse.SearchResult> series=getHelper().getTrendDAO().get(true,false,3);
        trendingCard.setSeries(series);

        series=getHelper().getTrendDAO().get(false,false,4);
        popularCard.setSeries(series);

        series=getHelper().getTrendDAO().get(false,true,6);
        ((WaitingAdapter)waitingList.getAdapter()).setSeries(series);

        // Page 1 of trending starts the request chain continued in onEventMainThread.
        TmdbIntentServices.getTrending(this,1,false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pre_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search_action);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
           // Expanded at once so the search field is open when the screen appears.
           searchItem.expandActionView();
        }
        if (searchView != null) {
            ComponentName cn = new ComponentName(this, SearchActivity.class);
            // Queries submitted in the field are routed to SearchActivity through its searchable
            // configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
        }

        return true;
    }

    @OnClick(R.id.waitingSeeAll)
    public void waitingClick(){
        Intent intent=new Intent(PreSearchActivity.this,SearchActivity.class);
        intent.putExtra(SearchActivity.IS_LOADED,waitingLoaded);
        intent.putExtra(SearchActivity.SEARCH_TYPE,SearchActivity.WAITING);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started=true;
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call so events delivered from now on are ignored.
        started=false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        started=true;
    }

    @Override
    protected void onStop() {
        started=false;
        super.onStop();
    }

    /**
     * Chains the three page-1 requests; each type's arrival triggers the next, so a dropped or
     * failed trending or popular event leaves the later sections showing cached data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchEvent event) {
        if (!started) {
            return;
        }
        if(event.getResponse()==null){
            return;
        }

        // Later pages are ignored; this screen only shows first-page results.
        if (event.getResponse().getPage()==1) {
            if(event.getType()== SearchEvent.SearchEventType.TRENDING){
                trendingCard.setSeries(event.getResponse().getResults());

                // Marked before requesting popular, so see-all passes true even if the response
                // has not arrived yet.
                popularLoaded=true;
                TmdbIntentServices.getPopular(this,1,false);

            }else if(event.getType()==SearchEvent.SearchEventType.POPULAR){
                popularCard.setSeries(event.getResponse().getResults());

                waitingLoaded=true;
                TmdbIntentServices.getWaiting(this,1,false);
            }else if(event.getType()==SearchEvent.SearchEventType.WAITING){
                ((WaitingAdapter)waitingList.getAdapter()).setSeries(event.getResponse().getResults());
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and up, finishAfterTransition lets the enter transition run in
                    // reverse.
                    this.finishAfterTransition();
                } else {
                    this.finish();
                }
                return true;
            case R.id.menu_search_advanced:
                startActivity(new Intent(this,AdvancedSearchActivity.class));
                return true;
            case R.id.search_action:
                // Consumed here so the expanded search action view handles it without further
                // dispatch.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
