/*
 * Lists a series' episodes beside a column of season rows that stay in step with them. onStart
 * takes the series from the host SerieActivity unless updateSerie set it. It loads the seasons and
 * episodes into one flat episode list and a list of non-empty seasons with their counts, then
 * scrolls to the first unwatched episode. Scrolling the episode list moves the season list to the
 * matching season, and each season image stays pinned at the top of its row. A check button marks
 * an aired episode watched and a long click offers to unwatch it; each change redraws the row and
 * notifies the host through SerieFragmentListener.
 */
package com.drasavik.drasavik.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;
import butterknife.Unbinder;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Season;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.utils.Anal;
import com.drasavik.drasavik.utils.SerieHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SerieEpisodeFragment extends DrasaVikFragment {
    private static final String ARG_SERIE_EPISODES = "argSerieEpisodes";
    private static final String TAG = SerieEpisodeFragment.class.getName();
    /**
     * One entry per season that has at least one episode, in the same order as their episodes
     * appear in episodes; the scroll listeners rely on this matching order.
     */
    private ArrayList<SeasonSized> seasonSizeds;
    /**
     * Flat list of the episodes of all seasons; positions in the episode ListView index into it
     * directly.
     */
    private List<Episode> episodes;
    private Serie serie;
    @BindView(R.id.serieEpisodesList) public ListView episodeList;
    @BindView(R.id.serieEpisodesSeasons) public ListView seasonList;
    /**
     * Height in pixels of the season image area, 81 dp times the screen density; at density 2.0 it
     * is 162 px.
     */
    private int seasonRowHeight;
    private Unbinder unbinder;
    /**
     * Set in onAttach by casting the host, cleared in onDetach.
     */
    private SerieFragmentListener listener = null;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SerieEpisodeFragment.
     */
    public static SerieEpisodeFragment newInstance() {
        return new SerieEpisodeFragment();
    }

    public SerieEpisodeFragment() {
        super("Serie~Episode");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_serie_episode, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Both lists start empty until onStart rebuilds them; with no adapter set yet, the scroll
        // listeners find no child and do nothing.
        seasonSizeds = new ArrayList<>();
        episodes = new ArrayList<>();
        final float scale = getResources().getDisplayMetrics().density;
        seasonRowHeight = (int) (81 * scale);
        seasonList.setOnScrollListener(new SeasonScrollListener());
        episodeList.setOnScrollListener(new SerieScrollListener());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // serie is taken from the host only when updateSerie has not already set it.
            if ( serie == null ) {
                serie = ((SerieActivity)getActivity()).getSerie();
            }
            // firstUnwatch becomes the flat position of the first unwatched episode across all
            // seasons, while pos counts every episode in order. With seasons of 3 and 4 episodes
            // and the first unwatched being the second of season two, firstUnwatch is 4.
            Integer firstUnwatch = null;
            int pos = 0;
            seasonSizeds = new ArrayList<>();
            episodes = new ArrayList<>();
            List<Season> seasons = helper.getSeasonDAO().getBySerie(serie.getId());
            for (Season s : seasons) {
                int seasonEpisodeCount = 0;
                List<Episode> seasonEpisode = new ArrayList<>();
                List<Episode> seasonEpisodes = helper.getEpisodeDAO().getBySeason(s.getId());
                for (Episode ep : seasonEpisodes) {
                    if (firstUnwatch == null && !ep.isWatched()) {
                        firstUnwatch = pos;
                    }
                    pos++;
                    seasonEpisodeCount++;
                    episodes.add(ep);
                    seasonEpisode.add(ep);
                }
                // Seasons without episodes get no row, so every season row covers at least one
                // episode row and the sizes add up to episodes.size().
                if (seasonEpisodeCount > 0) {
                    SeasonSized ss = new SeasonSized();
                    ss.season = s;
                    ss.episodes = seasonEpisode;
                    ss.size = seasonEpisodeCount;
                    seasonSizeds.add(ss);
                }
            }
            seasonList.setAdapter(new SeasonAdapter(getActivity(), seasonSizeds));
            episodeList.setAdapter(new EpisodeAdapter(getActivity(), episodes));
            if ( firstUnwatch != null) {
                // One row above the first unwatched episode is kept in view when there is one:
                // firstUnwatch 5 selects row 4, while 0 or 1 select row 0.
                episodeList.setSelection(firstUnwatch > 1 ? firstUnwatch - 1 : 0 );
            }
        } catch (Exception e) {
            error(TAG, "Cant't refresh serie", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Both onAttach overloads cast the host and register this fragment with SerieActivity as its
     * EPISODE page, so the host must be a SerieActivity that implements SerieFragmentListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (SerieFragmentListener) activity;
        ((SerieActivity)activity).updateCurrentFragment(SerieActivity.SerieFragment.EPISODE, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (SerieFragmentListener) context;
        ((SerieActivity)context).updateCurrentFragment(SerieActivity.SerieFragment.EPISODE, this);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @OnItemClick(R.id.serieEpisodesList)
    public void onEpisodeClick(int position) {
        // position indexes episodes directly because the episode adapter is built over that same
        // list.
        final Episode episode = episodes.get(position);
        Intent intent = new Intent(getActivity(), EpisodeActivity.class);
        intent.putExtra("episodeId", episode.getId());

        // Opens EpisodeActivity with the episode id in the extra "episodeId", using a scene
        // transition.
        ActivityOptionsCompat opt = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
        startActivity(intent, opt.toBundle());
    }

    @OnItemLongClick(R.id.serieEpisodesList)
    public boolean onUnwatchClick(final int position) {
        final Episode episode = episodes.get(position);
        // Only a watched episode offers the unwatch dialog. For the others the long click still
        // returns true, which consumes it so no item click follows.
        if ( episode.isWatched() ) {
            String fullName = Tools.getEpisodeFullName(getActivity(), episode);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.episode_unwatch_title, fullName))
                    .setMessage(R.string.episode_unwatch_text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After unwatching, the row is redrawn in place and the host is given
                            // the series and the episode.
                            SerieHelper.unwatchEpisode(getActivity(), episode);
                            updateList(position);
                            listener.onEpisodeChange(serie, episode);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return true;
    }

    /**
     * Only stores the series; the lists are rebuilt from it at the next onStart.
     */
    public void updateSerie(Serie serie) {
        this.serie = serie;
    }

    /**
     * Keeps each season's image at the top of the visible part of its row, like a sticky header,
     * until the bottom of the row reaches the image.
     */
    private class SeasonScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Only the first visible row is adjusted; getView moves the image back to the top when
            // a row is reused.
            ViewGroup c = (ViewGroup) view.getChildAt(0);
            if (c != null) {
                View v = c.getChildAt(0);
                int offset = 0;

                // The image follows the list top until it would pass the row bottom, and offset
                // then holds it back. With a 300 px row and a 162 px image: at row top -100, 100
                // is not above 138, so the image spans 100 to 262. At row top -200, offset is 62
                // and the image spans 138 to 300, flush with the row bottom.
                if (-c.getTop() > c.getHeight() - seasonRowHeight) {
                    offset = -c.getTop() - c.getHeight() + seasonRowHeight;
                }

                v.setTop(-c.getTop() - offset);
                v.setBottom(-c.getTop() + seasonRowHeight - offset);
            }
        }
    }

    private class SerieScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            View c = view.getChildAt(0);
            if (c != null) {

                Episode ep = episodes.get(firstVisibleItem);
                Season season = null;
                int count = 0;
                int row = 0;
                // count ends as the number of episodes in seasons before the visible one, so
                // firstVisibleItem - count is the index within that season; row ends as that
                // season's row.
                for (SeasonSized s : seasonSizeds) {
                    if (s.season.getId().equals(ep.getSeasonId())) {
                        season = s.season;
                        break;
                    }
                    count += s.size;
                    row++;
                }
                // Assumes every episode row has the height of the first visible one. Example: with
                // seasons of 3 and 4 and firstVisibleItem 5, count is 3 and row is 1. If that
                // episode row's top is at -20 and it is 94 px high, the offset is 20 + 2 × 94 =
                // 208, and season row 1 is placed 208 px above the list top.
                int offsetInSeason = -c.getTop() + (firstVisibleItem - count) * c.getHeight();
                if (season != null && SerieEpisodeFragment.this.seasonList != null) {
                    // The season's row is its place in seasonSizeds, which the season list shows.
                    SerieEpisodeFragment.this.seasonList.setSelectionFromTop(row, -offsetInSeason);
                }

            }
        }
    }
    private class SeasonAdapter extends ArrayAdapter<SeasonSized> {
        public SeasonAdapter(Context context, List<SeasonSized> seasons) {
            super(context, R.layout.serie_episodes_season_adapter, seasons);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.serie_episodes_season_adapter, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.sesaImage);
            TextView seasonTitle = (TextView) convertView.findViewById(R.id.sesaTitle);

            // A reused row may still hold an image moved by SeasonScrollListener, so the image is
            // put back at the top and shows a grey rectangle until the poster loads.
            imageView.setTop(0);
            imageView.setImageResource(R.drawable.grey_rect);
            SeasonSized season = getItem(position);
            String url = Tools.getPosterPath(getConfig(), season.season.getPoster());
            ImageLoader.getInstance().displayImage(url, imageView);

            seasonTitle.setText(getString(R.string.serie_episodes_saison_number, twoDigit(season.season.getSeasonNumber())));

            ViewGroup.LayoutParams lp = convertView.getLayoutParams();

            final float scale = getResources().getDisplayMetrics().density;
            // The row height is size × 47 dp: 3 episodes at density 2.0 give 282 px, so a season
            // row spans exactly its episodes' rows when those are 47 dp high.
            lp.height = (int) (season.size * 47 * scale);

            convertView.setLayoutParams(lp);

            return convertView;
        }

        /**
         * Pads single digits with a zero: 3 gives "03", while 12 stays "12".
         */
        private String twoDigit(Integer seasonNumber) {
            if (seasonNumber < 10) {
                return "0" + seasonNumber;
            }
            return seasonNumber.toString();
        }
    }

    private class EpisodeAdapter extends ArrayAdapter<Episode> {
        public EpisodeAdapter(Context context, List<Episode> episodes) {
            super(context, R.layout.serie_episodes_adapter, episodes);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.serie_episodes_adapter, parent, false);
            }
            TextView titleView = (TextView) convertView.findViewById(R.id.seaEpisodeTitle);
            ImageButton checkBtn = (ImageButton) convertView.findViewById(R.id.seaCheckBtn);
            TextView infoText = (TextView) convertView.findViewById(R.id.seaInfoText);

            // The button and the info text are hidden on every call because rows are reused; only
            // the unwatched branches below show one of them.
            checkBtn.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
            final Episode episode = getItem(position);
            // The title is the episode number plus its name, or plus the no-title string when the
            // name is null or empty; episode 4 named "Pilot" reads "4 Pilot".
            String name = episode.getEpisodeNumber().toString();
            if (episode.getName() != null && !"".equals(episode.getName())) {
                name += " " + episode.getName();
            } else {
                name += " " + getString(R.string.serie_episodes_no_title);
            }

            titleView.setText(name);
            if (!episode.isWatched()) {
                titleView.setTextAppearance(getContext(), R.style.DrasaVik_ListView_Text);
                if ("".equals(episode.getName())) {
                    // It applies only to an empty-string name, not a null one.
                    titleView.setTypeface(null, Typeface.ITALIC);
                }

                // An unwatched episode shows "???" when it has no air date, the watch button once
                // it has aired, or the time left until it airs.
                if (episode.getFirstAired() == null) {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText("???");
                } else {
                    Calendar now = new GregorianCalendar();
                    Calendar firstAired = new GregorianCalendar();
                    firstAired.setTime(episode.getFirstAired());
                    if (firstAired.compareTo(now) < 0) {
                        checkBtn.setVisibility(View.VISIBLE);
                        checkBtn.setOnClickListener(new WatchClickListener(episode, position));
                    } else {
                        infoText.setVisibility(View.VISIBLE);
                        // Days are shown while the day difference is positive, otherwise hours,
                        // both as computed by Tools.getDayDiff and Tools.getHourDiff.
                        int diff = Tools.getDayDiff(now, firstAired);
                        if (diff > 0) {
                            infoText.setText(getString(R.string.day_rest, diff));
                        } else {
                            diff = Tools.getHourDiff(now, firstAired);
                            infoText.setText(getString(R.string.hour_rest, diff));
                        }
                    }
                }
            } else {
                // Watched episodes get only the other text style, with the button and the info
                // text left hidden.
                titleView.setTextAppearance(getContext(), R.style.DrasaVik_ListView_Text_unvavailable);
            }

            return convertView;
        }
    }

    /**
     * Pairs a season with its episodes and their count; size is what the scroll listener and the
     * row height use.
     */
    private class SeasonSized {
        public Season season;
        public int size;
        public List<Episode> episodes;
    }

    /**
     * An unwatched episode with its index in episodes, so its row can be redrawn after it is
     * marked.
     */
    private class PositionalEpisode {
        public int position;
        public Episode episode;

        public PositionalEpisode(int position, Episode episode) {
            this.position = position;
            this.episode = episode;
        }
    }

    /**
     * Handles the check button of one aired, unwatched row; position is that row's index in
     * episodes.
     */
    private class WatchClickListener implements View.OnClickListener {
        private final Episode episode;
        private final int position;

        public WatchClickListener(Episode episode, int position) {
            this.episode = episode;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            try {
                SerieHelper.watchEpisode(getActivity(), episode);
                updateList(position);
                listener.onEpisodeChange(serie, episode);
                // Only an episode with earlier ones can ask about them, so the first episode in
                // the list never asks.
                if ( position > 0 ) {
                    askForWatchAll(episode, position );
                }
                Anal.trackMarkView(getActivity(), "SerieEpisode");
            } catch (Exception e) {
                Log.e(TAG, "Watch failed for episode : " + episode.getName(), e);
            }
        }
    }

    /**
     * Redraws one row in place by passing its current child view to the adapter's getView; rows
     * off screen are skipped and drawn fresh when they scroll in. With rows 10 to 15 visible,
     * position 12 reuses child 2.
     */
    private void updateList(int position ) {
        int first = episodeList.getFirstVisiblePosition();
        int last = episodeList.getLastVisiblePosition();
        if ( position >= first && position <= last ) {
            View view = episodeList.getChildAt(position - first);
            episodeList.getAdapter().getView(position, view, episodeList);
        }
    }

    private void askForWatchAll(final Episode episode, final int position) {
        // Runs only while the series' askForPrevious flag is set; the neutral button clears that
        // flag and saves the series, so the question stops.
        if ( serie.isAskForPrevious() ) {
            final List<PositionalEpisode> episodeToWatch = new ArrayList<>();
            // Collects every unwatched episode before position in the flat list, earlier seasons
            // included.
            for ( int i=0; i< position; i++ ) {
                Episode item = episodes.get(i);
                if ( !item.isWatched() ) {
                    episodeToWatch.add(new PositionalEpisode(i, item));
                }
            }
            if ( episodeToWatch.size() != 0 ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(serie.getName());
                // A single candidate is named in the message; several are given as a count.
                if ( episodeToWatch.size() == 1 ) {
                    PositionalEpisode previous = episodeToWatch.get(0);
                    String fullName = Tools.getEpisodeFullName(getActivity(), previous.episode);
                    builder.setMessage(getString(R.string.mark_previous_watch, fullName));
                } else {
                    builder.setMessage(getString(R.string.mark_all_watch, episodeToWatch.size()));
                }
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            for ( PositionalEpisode item : episodeToWatch ) {
                                SerieHelper.watchEpisode(getActivity(), item.episode);
                                updateList(item.position);
                            }
                            // The host is told once, after all episodes are marked, and with the
                            // clicked episode rather than each marked one.
                            listener.onEpisodeChange(serie, episode);
                        } catch ( Exception ignore ) {
                        }
                    }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                        .setNeutralButton(getString(R.string.ask_nomore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            serie.setAskForPrevious(false);
                            helper.getSerieDAO().update(serie);
                        } catch ( Exception e ) {
                            Log.e(TAG, "can't update serie", e);
                        }
                    }
                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type; called after each watch
     * or unwatch change.
     */
    public interface SerieFragmentListener {
        void onEpisodeChange(Serie serie, Episode episode);
    }
}
