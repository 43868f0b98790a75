/*
 * Lists watched episodes from the episode DAO's watch-date cursor, grouped by HistoryManager into
 * typed sections, and loads more in pages. onCreateView opens the cursor and wraps it in a
 * HistoryAdapter. The adapter flattens each group into a separator row plus episode rows, and adds
 * one trailing loading row while HistoryManager.isLast is false. Binding that loading row starts a
 * FetchMore AsyncTask that calls hm.fetch in the background; its returned count then tells the
 * adapter which rows changed, were inserted or went away. The cursor is closed in onDetach, and
 * while attached the fragment is reachable as HomeActivity.historyFragment.
 */
package com.drasavik.drasavik.activities.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.EpisodeActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.HistoryManager;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HistoryFragment extends DrasaVikFragment {
    /**
     * Opened in onCreateView and read by HistoryManager. This fragment closes it in onDetach.
     */
    private Cursor episodeCursor = null;

    public HistoryFragment() {
        super("Home~History");
    }

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Uses helper from the base onCreate, which the fragment lifecycle runs before onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        episodeCursor = helper.getEpisodeDAO().getByWatchDate();

        View res = inflater.inflate(R.layout.fragment_history, container, false);

        ImageButton closeBtn = (ImageButton) res.findViewById(R.id.hisCloseBtn);
        // The close button and the background both remove this fragment.
        closeBtn.setOnClickListener(new BgClickListener(this));

        View bg = res.findViewById(R.id.fhBackground);
        bg.setOnClickListener(new BgClickListener(this));

        RecyclerView list = (RecyclerView) res.findViewById(R.id.fhCalendarList);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        HistoryAdapter adapter = new HistoryAdapter(getActivity(), episodeCursor);

        list.setAdapter(adapter);

        return res;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof HomeActivity) {
            ((HomeActivity) context).historyFragment = this;
        }
    }

    @Override
    public void onDetach() {
        // The cursor is released before detaching and set to null, so a later onDetach does not
        // close it a second time.
        if(episodeCursor != null) {
            episodeCursor.close();
            episodeCursor = null;
        }
        super.onDetach();
        if(getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).historyFragment = null;
        }
    }


    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
        private HistoryManager hm;
        /**
         * True while a FetchMore runs, so rebinding the loading row does not start another.
         */
        private boolean fetching = false;
        private Context context;
        private DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

        HistoryAdapter(Context context, Cursor items) {
            this.context = context;
            hm = new HistoryManager(items, context);
        }

        /**
         * Row layout: one separator per group, its episodes, and one loading row at the end while
         * more can be fetched. Example: groups of 2 and 1 with more to load give 3 + 2 + 1 = 6
         * rows, with the loading row at position 5.
         */
        @Override
        public int getItemCount() {
            int res = 0;

            for(HistoryManager.HistoryItem item : hm.getItems()) {
                res += item.getEpisodes().size() + 1;
            }

            // Extra row for the loading indicator while more history can be fetched
            if(!hm.isLast()) {
                ++res;
            }

            return res;
        }

        /**
         * Same walk as the group layout in getItemCount. It returns null only for the position
         * after all groups, which is the loading row, and onBindViewHolder relies on that.
         */
        RowItem getItem(int position) {
            for(HistoryManager.HistoryItem ci : hm.getItems()) {
                if(--position < 0) {
                    return new RowItem(ci.getType());
                } else if (position < ci.getEpisodes().size()) {
                    return new RowItem(ci.getType(), ci.getEpisodes().get(position));
                } else {
                    position -= ci.getEpisodes().size();
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder viewHolder, int position) {
            RowItem item = getItem(position);
            // A null item means the loading row is being bound.
            if (item != null) {
                viewHolder.updateFromRowItem(item);
            }
            else {
                viewHolder.updateProgress();
                // Runs when the loading row is bound and no fetch is in progress.
                if (!fetching) {
                    fetching = true;
                    // The loading row's position goes along so that onPostExecute knows which slot
                    // to update.
                    new FetchMore(hm, this, position).execute();
                }
            }
        }

        /**
         * Type 1, the loading layout, is used only for the last position and only while more can
         * be fetched. With 6 rows and more to load, positions 0 to 4 get type 0 and position 5
         * gets type 1. This must match where getItem returns null.
         */
        @Override
        public int getItemViewType(int position) {
            if (hm.isLast() || position < getItemCount() -1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onViewRecycled(HistoryViewHolder holder) {
            // A progress holder stops its animation; an episode holder drops its episode, so a
            // reused row cannot open a stale one.
            holder.recycle();
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            HistoryViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Type 0 uses the episode/separator layout, and any other type uses the loading
            // layout.
            if (viewType == 0) {
                View v = inflater.inflate(R.layout.calendar_episode_adapter, parent, false);
                holder = new HistoryEpisodeHolder(v);
            } else {
                View v = inflater.inflate(R.layout.search_loading_more, parent, false);
                holder = new HistoryProgressHolder(v);
            }

            return holder;
        }

        private class RowItem {
            private HistoryManager.Type type;
            private Episode episode;

            RowItem(HistoryManager.Type type) {
                this(type, null);
            }

            RowItem(HistoryManager.Type type, Episode episode) {
                this.type = type;
                this.episode = episode;
            }

            public HistoryManager.Type getType() {
                return type;
            }

            public Episode getEpisode() {
                return episode;
            }
        }

        abstract class HistoryViewHolder extends RecyclerView.ViewHolder {

            HistoryViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void updateProgress();
            public abstract void updateFromRowItem(RowItem item);
            public abstract void recycle();
        }

        class HistoryProgressHolder extends HistoryViewHolder {
            private AnimationDrawable ad;

            HistoryProgressHolder(View itemView) {
                super(itemView);
                ImageView iv = (ImageView) itemView.findViewById(R.id.moreLoadingIndicator);
                // The indicator's drawable is cast, so the loading layout must supply an
                // AnimationDrawable.
                ad = (AnimationDrawable) iv.getDrawable();
            }

            @Override
            public void updateProgress() {
                ad.start();
            }

            /**
             * Does nothing because the loading row never receives a RowItem.
             */
            @Override
            public void updateFromRowItem(RowItem item) {}

            @Override
            public void recycle() {
                ad.stop();
            }
        }

        class HistoryEpisodeHolder extends HistoryViewHolder {
            TextView sepText, titleText, subtitleText, dateText;
            ImageView posterView;
            public View divider;
            public View container;
            public Episode episode;

            HistoryEpisodeHolder(View itemView) {
                super(itemView);

                posterView = (ImageView) itemView.findViewById(R.id.ceaPosterView);
                titleText = (TextView) itemView.findViewById(R.id.ceaTitleView);
                subtitleText = (TextView) itemView.findViewById(R.id.ceaSubtitleView);
                dateText = (TextView) itemView.findViewById(R.id.ceaDateText);
                sepText = (TextView) itemView.findViewById(R.id.ceaTitleSep);
                container = itemView.findViewById(R.id.ceaTextContainer);
                divider = itemView.findViewById(R.id.ceaDivider);

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // episode is null on separator rows and after recycle, so taps there do
                        // nothing.
                        if(episode != null) {
                            // Opens the series screen and then the episode screen, both from one
                            // tap.
                            Intent intent = new Intent(getActivity(), SerieActivity.class);
                            intent.putExtra("serieId", episode.getSerieId());
                            startActivity(intent);

                            intent = new Intent(getActivity(), EpisodeActivity.class);
                            intent.putExtra("episodeId", episode.getId());
                            startActivity(intent);
                        }
                    }
                });
            }

            @Override
            public void updateProgress() {
            }

            @Override
            public void updateFromRowItem(RowItem item) {

                // Set for the click handler; recycle clears it.
                episode = item.getEpisode();
                divider.setBackgroundResource(item.getType().getColor());
                // Holders move between separator and episode rows, so every optional view is
                // hidden first and only the needed ones are shown again.
                posterView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
                dateText.setVisibility(View.GONE);
                sepText.setVisibility(View.GONE);

                if(item.getEpisode() == null) {
                    // Only separator
                    sepText.setVisibility(View.VISIBLE);
                    sepText.setText(getString(item.getType().getLabel()));
                }
                else {
                    // Poster & episode
                    posterView.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                    Episode watchedEpisode = item.getEpisode();

                    // The series lookup needs the helper set in the base onCreate.
                    Serie serie = helper.getSerieDAO().get(watchedEpisode.getSerieId());
                    String url = Tools.getPosterPath(getConfig(), serie.getDefaultPoster());

                    // The grey placeholder is set before the async load, so a reused row does not
                    // show the previous poster.
                    posterView.setImageResource(R.drawable.grey_rect);
                    ImageLoader.getInstance().displayImage(url, posterView);

                    titleText.setText(serie.getName());

                    String subtitle = Tools.getEpisodeFullName(context, watchedEpisode);

                    // The episode name, when present, follows the full name after a space.
                    if(watchedEpisode.getName() != null) {
                        subtitle += " " + watchedEpisode.getName();
                    }
                    subtitleText.setText(subtitle);

                    // Without a watch date, the date stays hidden.
                    if(watchedEpisode.getWatchDate() != null) {
                        dateText.setVisibility(View.VISIBLE);
                        Calendar now = new GregorianCalendar();
                        Calendar epCal = new GregorianCalendar();
                        epCal.setTime(watchedEpisode.getWatchDate());

                        // Counts as today only when both the year and the day of year match;
                        // otherwise the days back are counted.
                        if(epCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && epCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                            dateText.setText(dateFormat.format(epCal.getTime()));
                        }
                        else {
                            // Otherwise, count whole days back, taking each year's own length.
                            // Example: watched on day 350 of a 365-day year, today is day 5, so
                            // 365 + 5 - 350 = 20.
                            long day = Tools.getDayDiff(epCal, now);
                            // Watches more than 300 days old show no date at all. Example: 301
                            // days back hides the text, and 300 shows it.
                            if(day > 300) {
                                dateText.setVisibility(View.GONE);
                            }
                            else {
                                dateText.setText(getString(R.string.day_before, day));
                            }
                        }
                    }
                }
            }

            @Override
            public void recycle() {
                episode = null;
            }
        }
    }

    private class BgClickListener implements View.OnClickListener {
        private final Fragment target;

        BgClickListener(Fragment target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.home_enter, R.animator.home_exit);
            fragmentTransaction.remove(target);
            fragmentTransaction.commit();
        }
    }

    /**
     * Runs hm.fetch off the main thread, then reports the result to the adapter on the main
     * thread. lastPosition is where the loading row was bound.
     */
    private class FetchMore extends AsyncTask<Void, Integer, Integer> {
        private final HistoryManager hm;
        private final HistoryAdapter adapter;
        private final int lastPosition;

        FetchMore(HistoryManager hm, HistoryAdapter adapter, int lastPosition) {
            this.hm = hm;
            this.adapter = adapter;
            this.lastPosition = lastPosition;
        }


        @Override
        protected Integer doInBackground(Void... voids) {
            // The returned count is the number of new rows that onPostExecute reports.
            return hm.fetch(getActivity());
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            // Cleared on the main thread, so the next bind of a loading row can start another
            // fetch.
            adapter.fetching = false;
            if(count > 0) {
                // The loading row's slot now holds the first new row, so it is rebound. The
                // remaining count - 1 rows are inserted after it, and a new loading row too while
                // more history remains. For example, count 4 at position 10 rebinds 10 and
                // inserts 11–13, or 11–14.
                adapter.notifyItemChanged(lastPosition);
                int inserted = hm.isLast() ? count - 1 : count;
                if (inserted > 0) {
                    adapter.notifyItemRangeInserted(lastPosition + 1, inserted);
                }
            }
            else {
                // When count is zero or less, the loading row's slot is reported as removed.
                adapter.notifyItemRemoved(lastPosition);
            }
        }
    }
}
