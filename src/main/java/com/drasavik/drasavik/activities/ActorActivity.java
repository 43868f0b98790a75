/*
 * Actor detail screen. It reads the actor from the local database by the id in the intent and
 * loads the actor's profile image. The header is tinted with the image's dark muted palette color.
 * It then starts a TMDB search for the actor's series with the loader animation running. The
 * result arrives as a SearchEvent on the main thread. The handler stops the loader and shows
 * either a list through SearchAdapter or the no-result text. The activity is also the adapter's
 * listener, but its updateHeaderFromSearch callback does nothing.
 */
package com.drasavik.drasavik.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.adapters.SearchAdapter;
import com.drasavik.drasavik.events.tmdb.SearchEvent;
import com.drasavik.drasavik.model.db.Actor;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActorActivity extends DrasaVikActivity implements
        SearchAdapter.SearchAdapterListener {

    // Dependency inject location
    @BindView(R.id.actorHeader)
    public View actorHeader;
    @BindView(R.id.actorImgView)
    public ImageView actorImage;
    @BindView(R.id.actor_name)
    public TextView actorName;
    @BindView(R.id.actor_detail)
    public TextView actorDetail;
    @BindView(R.id.actorSearchSerieList)
    public RecyclerView resultList;
    @BindView(R.id.actorSearchLoading)
    public ImageView loader;
    @BindView(R.id.actorSearchNoResult)
    public TextView noResult;

    /**
     * These are the latest search results; they are set to null after a search error.
     */
    private List<SearchResponse.SearchResult> searchSeries;

    public ActorActivity() {

        // Passes "Actor", the simple class name with "Activity" removed.
        super(ActorActivity.class.getSimpleName().replace("Activity", ""));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // resultList is used right after this call, so the call must leave the bound view fields
        // set.
        internalCreate(R.layout.activity_actor, true);

        // Vertical list
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Get parameters from intents.
        Intent intent = getIntent();
        String actorId = intent.getStringExtra("actorId");
        TmdbConfig config = getConfig();

        // Without an actorId nothing is loaded and the loader never starts, so the screen stays
        // blank.
        if (actorId != null) {

            try {

                Actor actor = helper.getActorDAO().getByActorId(actorId);
                // Builds the image URL from the config's profile sizes and the actor's stored
                // image path.
                String path = Tools.getTmdbPath(config, config.getProfileSizes(), -2, actor.getImagePath());
                // The image loads asynchronously, so the callback checks each view for null in
                // case the bindings were cleared before it returns.
                ImageLoader.getInstance().loadImage(path, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        if (actorImage != null) {

                            actorImage.setImageBitmap(loadedImage);

                        }

                        if (actorHeader != null) {

                            Palette.Builder paletteBuilder = new Palette.Builder(loadedImage);
                            Palette palette = paletteBuilder.generate();
                            // 0x333333 is the fallback used when the palette finds no dark muted
                            // swatch.
                            int color = palette.getDarkMutedColor(0x333333);
                            actorHeader.setBackgroundColor(color);

                        }

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                actorName.setText(actor.getName());
                // The search runs in the background; its outcome comes back through
                // onEventMainThread.
                TmdbIntentServices.startSearchActor(this, actor.getTmdbId());
                AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
                ad.start();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // Finishing after the transition lets any shared-element transition run in
                // reverse.
                supportFinishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchEvent e) {

        // Changing ui elements
        AnimationDrawable ad;
        // The loader is stopped before the switch, so it ends for both the error and the result
        // case.
        loader.setVisibility(View.GONE);
        ad = (AnimationDrawable) loader.getDrawable();
        ad.stop();

        // Event types other than the two below match no case, so only the loader is changed.
        switch ((SearchEvent.SearchEventType) e.getType()) {

            case SEARCH_ERROR:
                Toast.makeText(this, getString(R.string.error_append), Toast.LENGTH_LONG).show();
                searchSeries = null;
                noResult.setVisibility(View.VISIBLE);
                break;
            case SEARCH_RESULT:
                // The count feeds the detail text; for example, 3 results give 3 and "s", and 1
                // result gives 1 and "".
                searchSeries = e.getResponse().getResults();
                if (searchSeries != null && searchSeries.size() > 0) {

                    actorDetail.setText(getString(R.string.actor_detail,
                            searchSeries.size(),
                            searchSeries.size() > 1 ? "s" : ""));
                    resultList.setVisibility(View.VISIBLE);
                    // The activity is passed twice, as the adapter's context and as its listener.
                    SearchAdapter adapter = new SearchAdapter(ActorActivity.this, ActorActivity.this, searchSeries);
                    resultList.setAdapter(adapter);

                } else {
                    // A null or empty result list shows the no-result text.
                    noResult.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    @Override
    public void updateHeaderFromSearch(SearchResponse.SearchResult searchSerie) {

    }

}
