/*
 * Shows one series' details (rating, vote count, seasons, genres, broadcast line, synopsis and
 * cast), taken either from a stored record looked up by id or from a search result passed as an
 * argument. A factory method puts one of the two into the arguments. onCreate reads them back, and
 * onCreateView binds the views, hides the optional rows and calls setupSerie, which reveals only
 * the rows whose data exist. The loader, error text and download button show the stored record's
 * sync state at onStart, then follow SerieEvent messages on the main thread, and the download
 * button asks TmdbIntentServices to fetch the series. The read-more button animates between the
 * two synopsis views, and ActorAdapter lists the cast, each row opening ActorActivity.
 */
package com.drasavik.drasavik.activities.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.ActorActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.events.SerieEvent;
import com.drasavik.drasavik.model.db.Actor;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.drasavik.drasavik.views.DisableScrollingLinearLayoutManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SerieInfoFragment extends DrasaVikFragment {
    private static final String TAG = SerieInfoFragment.class.getName();
    // the fragment initialization parameters
    private static final String ARG_SERIE = "serie";
    private static final String ARG_SEARCH = "search";

    /**
     * Null when the fragment was opened from a search result, or when the argument held 0;
     * setupSerie may later set it.
     */
    private Long serieId;
    /**
     * Set only through the search factory; read when serieId is null.
     */
    private SearchResponse.SearchResult searchSerie;
    private List<Actor> serieActors;

    @BindView(R.id.serieSeasonHeader)
    public TextView headerSeason;
    @BindView(R.id.serieGenreHeader)
    public TextView headerGenre;
    @BindView(R.id.serieDiffusionHeader)
    public TextView headerDiffusion;

    @BindView(R.id.serieInfoRatingBar)
    public RatingBar ratingBar;
    @BindView(R.id.serieVoteValue)
    public TextView voteValue;
    @BindView(R.id.serieNbVotes)
    public TextView nbVotes;

    @BindView(R.id.sypnosisText)
    public TextView sypnosis;
    @BindView(R.id.sypnosisText2)
    public TextView sypnosis2;
    @BindView(R.id.serieInfoReadMore)
    public Button readMoreBtn;

    @BindView(R.id.actorInfoList)
    public RecyclerView actorList;

    @BindView(R.id.serieInfoActorLbl)
    public TextView actorLbl;

    @BindView(R.id.fsiLoadingText)
    public TextView loadingText;
    @BindView(R.id.fsiErrorText)
    public TextView errorText;
    @BindView(R.id.fsiLoader)
    public ImageView loader;
    @BindView(R.id.fsiDownloadBtn)
    public Button downloadBtn;

    // Binder
    private Unbinder unbinder;
    /**
     * Filled by setupSerie and refreshed by onStart from the DAO; stays null for a search result.
     */
    private Serie serie = null;
    /**
     * Lazy cache for getOverview; onReadMore reads this field directly, so getOverview must run
     * first.
     */
    private String overview = null;

    /**
     * Formats only the air time (short style in the default locale); the first-aired date is
     * reduced to its year separately.
     */
    private DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * The id is stored as a primitive long, so a null id would fail when unboxed here.
     */
    public static SerieInfoFragment newInstance(Long serieId) {
        SerieInfoFragment fragment = new SerieInfoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SERIE, serieId);
        fragment.setArguments(args);
        return fragment;
    }

    public static SerieInfoFragment newInstance(SearchResponse.SearchResult searchSerie) {
        SerieInfoFragment fragment = new SerieInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SEARCH, searchSerie);
        fragment.setArguments(args);
        return fragment;
    }

    public SerieInfoFragment() {
        super("Serie~Info");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // 0 is the default when the key is absent, so 0 is mapped to null and can never be
            // used as a real id.
            serieId = getArguments().getLong(ARG_SERIE, 0);
            if (serieId == 0) serieId = null;
            // Null when the fragment was built from an id, since that factory puts no search
            // result in.
            searchSerie = (SearchResponse.SearchResult) getArguments().getSerializable(ARG_SEARCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_serie_info, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Each row is laid out in a vertical list; its height is set from the actor count in
        // setupSerie.
        RecyclerView.LayoutManager layoutManager = new DisableScrollingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        actorList.setLayoutManager(layoutManager);


        // These rows start hidden so setupSerie only has to show those it has data for; ratingBar,
        // voteValue and headerGenre stay visible and are always written.
        nbVotes.setVisibility(View.GONE);
        headerSeason.setVisibility(View.GONE);
        actorList.setVisibility(View.GONE);
        actorLbl.setVisibility(View.GONE);
        headerDiffusion.setVisibility(View.GONE);
        setupSerie(serieId);
        return view;
    }

    /**
     * Must run after ButterKnife binding, since it writes to the bound views. It also caches
     * overview for getOverview, and keeps the id, so a search result's tab turns into the stored
     * series' once followed. An id with no stored series leaves every view unfilled.
     */
    public void setupSerie(Long serieId) {
        this.serieId = serieId;
        if (serieId != null) {
            // A fresh read from the DAO; if no row matches, only the id is kept and all views stay
            // as onCreateView left them.
            serie = helper.getSerieDAO().get(serieId);

            if (serie != null) {
                overview = serie.getOverview();
                // The rating is truncated, not rounded: 7.8 gives 7 for both the bar's progress
                // and the text, and a missing rating gives 0.
                int rate = (int) (serie.getRating() != null ? serie.getRating() : 0.0d);
                ratingBar.setProgress(rate);
                voteValue.setText(Integer.toString(rate));

                if (serie.getRatingCount() != null) {
                    nbVotes.setVisibility(View.VISIBLE);
                    nbVotes.setText(getString(R.string.serie_info_vote_count, serie.getRatingCount()));
                }

                sypnosis.setText(serie.getOverview());
                sypnosis2.setText(serie.getOverview());

                // Both counts are needed, because the string takes seasons and episodes together.
                if (serie.getNbSeasons() != null && serie.getNbEpisodes() != null) {
                    headerSeason.setVisibility(View.VISIBLE);
                    headerSeason.setText(getString(R.string.serie_info_season, serie.getNbSeasons(), serie.getNbEpisodes()));
                }
                headerGenre.setText(serie.getGenres());
                // The broadcast line needs a network and an air day; a missing first-aired date or
                // air time shows as "N/A" instead of hiding the line.
                if (serie.getNetwork() != null && serie.getAirsDayOfWeek() != null) {
                    String firstAired = "N/A";
                    if (serie.getFirstAired() != null) {
                        Calendar cal = new GregorianCalendar();
                        cal.setTime(serie.getFirstAired());
                        // Only the year is kept: a first-aired date in 2011 shows as "2011".
                        firstAired = Integer.toString(cal.get(Calendar.YEAR));
                    }

                    String airTime = "N/A";
                    if (serie.getAirsTime() != null) {
                        airTime = df.format(serie.getAirsTime());
                    }
                    String diffusion = getString(R.string.serie_info_broadcast, firstAired, serie.getAirsDayOfWeek(), airTime, serie.getNetwork());
                    headerDiffusion.setVisibility(View.VISIBLE);
                    headerDiffusion.setText(diffusion);
                }
                // The result is used without a null check, so the lookup must return a list, empty
                // when the series has no cast.
                serieActors = helper.getActorDAO().getBySerie(serie.getId());
                if (serieActors.size() > 0) {
                    actorLbl.setVisibility(View.VISIBLE);
                    actorList.setVisibility(View.VISIBLE);
                    ActorAdapter adapter = new ActorAdapter(serieActors);
                    actorList.setAdapter(adapter);

                    // Converts dp to pixels through the screen density.
                    float dp = getResources().getDisplayMetrics().density;
                    // The list is sized to 96 dp per actor: at density 2.0 with 5 actors that is
                    // 96 × 2 × 5 = 960 px.
                    int size = (int) (96 * dp * serieActors.size());

                    ViewGroup.LayoutParams lp = actorList.getLayoutParams();
                    lp.height = size;
                    actorList.setLayoutParams(lp);
                }
            }
        } else if (searchSerie != null) {
            overview = searchSerie.getOverview();
            int rate = (int) (searchSerie.getVote_average() != null ? searchSerie.getVote_average() : 0.0d);
            ratingBar.setProgress(rate);
            voteValue.setText(Integer.toString(rate));
            sypnosis.setText(searchSerie.getOverview());
            sypnosis2.setText(searchSerie.getOverview());
            headerGenre.setText(searchSerie.getGenres());
        }
    }

    @Override
    public void onStart() {
        super.onStart(true);
        // Sync state is read from storage each time the fragment starts, so a sync or error that
        // happened while it was stopped still shows.
        if (serieId != null) {
            serie = helper.getSerieDAO().get(serieId);
            if (serie != null) {
                if (serie.isSynchronizing()) startLoading();
                if (serie.isInError()) showError();
            }
        }
    }

    /**
     * Hides only the loader views and does not stop the animation; onEvent calls stopLoading first
     * for that.
     */
    private void showError() {
        loadingText.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        downloadBtn.setVisibility(View.VISIBLE);
    }

    private void startLoading() {
        loadingText.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        downloadBtn.setVisibility(View.GONE);
        // Cast fails unless the loader's drawable is an AnimationDrawable.
        AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
        ad.start();
    }

    private void stopLoading() {
        loadingText.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        downloadBtn.setVisibility(View.GONE);
        AnimationDrawable ad = (AnimationDrawable) loader.getDrawable();
        ad.stop();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((SerieActivity) activity).updateCurrentFragment(SerieActivity.SerieFragment.INFO, this);
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls every bound view field, which is why the animation and listener
        // callbacks check for null.
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Falls back from the cache to the stored series, then to the search result, then to an empty
     * string, so the result is never null.
     */
    private String getOverview() {
        if (overview == null) {
            if (serie != null) {
                overview = serie.getOverview();
            } else if (searchSerie != null) {
                overview = searchSerie.getOverview();
            }
            if (overview == null) {
                overview = "";
            }
        }
        return overview;
    }

    @OnClick(R.id.serieInfoReadMore)
    public void onReadMore() {
        // Besides the check, this call fills the overview field used by the text measurement
        // below.
        if (getOverview() != null) {
            // Which view is showing selects the direction: sypnosis visible means expand,
            // otherwise collapse.
            if (sypnosis.getVisibility() == View.VISIBLE) {
                sypnosis2.setVisibility(View.VISIBLE);
                sypnosis.setVisibility(View.GONE);

                // Read after the visibility switch, but the height still holds the value from the
                // last layout pass.
                final int initialHeight = sypnosis.getHeight();
                Rect bounds = new Rect();
                Paint textPaint = new Paint();
                textPaint.setTextSize(sypnosis2.getTextSize());
                // Measures the whole synopsis as one unbroken line at sypnosis2's text size,
                // giving its total pixel width.
                textPaint.getTextBounds(overview, 0, overview.length(), bounds);
                int measuredWidth = (int) Math.ceil((float) bounds.width());
                int nblines = 1;

                // A width of 0 means the view has not been laid out yet; the estimate then stays
                // at one line and no division by zero occurs.
                if (sypnosis.getWidth() > 0)
                    nblines = (int) Math.ceil(measuredWidth / sypnosis.getWidth()) + 1;
                int requestedHeight = nblines * sypnosis.getLineHeight();

                // With a single value the animator runs from 0 to that difference: initial 120 px
                // and requested 300 px animate 0 to 180.
                ValueAnimator animator = ValueAnimator.ofInt(requestedHeight - initialHeight);
                animator.setDuration(500);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (sypnosis2 != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sypnosis2.getLayoutParams();
                            // Adds the animated delta to the starting height, so the example grows
                            // from 120 to 300 px over 500 ms.
                            lp.height = (Integer) animation.getAnimatedValue() + initialHeight;
                            sypnosis2.setLayoutParams(lp);

                        }
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (sypnosis2 != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sypnosis2.getLayoutParams();
                            // Switching to WRAP_CONTENT at the end lets the view take its real
                            // text height, which corrects any error in the line estimate.
                            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            sypnosis2.setLayoutParams(lp);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
                readMoreBtn.setText(getString(R.string.read_less));
            } else {
                // The target is the other view's last laid-out height, and sypnosis2 shrinks
                // toward it.
                final int requestedHeight = sypnosis.getHeight();
                final int initialHeight = sypnosis2.getHeight();
                ValueAnimator animator = ValueAnimator.ofInt(initialHeight - requestedHeight);
                animator.setDuration(500);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (sypnosis2 != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sypnosis2.getLayoutParams();
                            // Subtracts the delta: from 300 px to 120 px, the value runs 0 to 180
                            // and the height runs 300 to 120.
                            lp.height = initialHeight - (Integer) animation.getAnimatedValue();
                            sypnosis2.setLayoutParams(lp);
                        }
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // views may already be unbound if the fragment was left during the animation
                        if (sypnosis != null && sypnosis2 != null) {
                            // The views are swapped only once the animation ends, so sypnosis2
                            // stays visible while it shrinks.
                            sypnosis.setVisibility(View.VISIBLE);
                            sypnosis2.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
                readMoreBtn.setText(getString(R.string.read_more));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SerieEvent event) {
        // Manage UI
        if (SerieEvent.SerieEventType.BEGIN_SYNCHRO == event.getType()) {
            startLoading();
        }
        if (SerieEvent.SerieEventType.ERROR == event.getType()) {
            // Order matters: stopLoading hides everything and stops the animation, then showError
            // shows the error text and button again; reversed, the error would be hidden.
            stopLoading();
            showError();
        }

        if (SerieEvent.SerieEventType.UPDATED == event.getType()) {
            stopLoading();
        }
    }


    @OnClick(R.id.fsiDownloadBtn)
    public void downloadClickHandler() {
        // Both branches pass a Context to start the download. For a search result not followed
        // serieId is null, and that null is what gets passed on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TmdbIntentServices.startGetSerie(getContext(), serieId);
        } else {
            TmdbIntentServices.startGetSerie(getActivity(), serieId);
        }
    }

    /**
     * Keeps the given list without copying it; a null list shows no rows.
     */
    private class ActorAdapter extends RecyclerView.Adapter<ActorAdapter.ActorViewHolder> {
        private final List<Actor> actors;

        public ActorAdapter(List<Actor> actors) {
            this.actors = actors;
        }

        @Override
        public ActorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.actor_info_adapter, parent, false);
            return new ActorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ActorViewHolder holder, int position) {
            Actor actor = actors.get(position);
            holder.setActor(actor);
        }

        @Override
        public int getItemCount() {
            return actors != null ? actors.size() : 0;
        }

        public class ActorViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;
            private final TextView titleView, subtitleView;
            /**
             * Set on every bind, so the click listener below always opens the actor last bound to
             * this recycled holder.
             */
            private Actor actor;

            public ActorViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.aiaImage);
                titleView = (TextView) itemView.findViewById(R.id.aiaTitle);
                subtitleView = (TextView) itemView.findViewById(R.id.aiaSubTitle);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ActorActivity.class);
                        // ActorActivity receives the actor id under the key "actorId".
                        intent.putExtra("actorId", actor.getActorId());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((SerieActivity) getActivity()).removeTransition();
                            // The actor image is the shared element, matched by the image view's
                            // transition name.
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(getActivity(), imageView, imageView.getTransitionName());
                            startActivity(intent, options.toBundle());
                        } else {
                            startActivity(intent);
                        }
                    }
                });
            }

            /**
             * The image is requested only when a config is available; name and role are always
             * written.
             */
            public void setActor(Actor actor) {
                this.actor = actor;
                TmdbConfig config = getConfig();
                if (config != null) {
                    // The image URL is built from the config's profile sizes and the actor's image
                    // path.
                    String path = Tools.getTmdbPath(config, config.getProfileSizes(), -2, actor.getImagePath());
                    ImageLoader.getInstance().displayImage(path, imageView);
                }
                titleView.setText(actor.getName());
                subtitleView.setText(actor.getRole());

            }
        }
    }
}
