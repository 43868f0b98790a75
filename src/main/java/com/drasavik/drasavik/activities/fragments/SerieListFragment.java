/*
 * Shows every stored series as a searchable grid of rounded backdrop cards, each with a badge of
 * episodes left to watch or a countdown to the next airing. onCreateView loads the series in order
 * from the database, keeps a full copy in workingList, and hands the loaded list itself to
 * SerieAdapter, which then edits that list in place. Typing in the search field filters
 * workingList and calls animateTo, which turns the adapter's current list into the filtered one by
 * removals, insertions and moves, so the grid animates. Tapping a card opens SerieActivity for
 * that series, and tapping the background or the close button removes the fragment. While the
 * fragment is attached to a HomeActivity, that activity's serieListFragment field points to it.
 */
package com.drasavik.drasavik.activities.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.activities.DrasaVikActivity;
import com.drasavik.drasavik.activities.HomeActivity;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.utils.RecyclerPauseScollListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SerieListFragment extends DrasaVikFragment {
    private static final String TAG = SerieListFragment.class.getName();
    private RecyclerView gridView;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Uses the locale's short time style, and only for episodes airing on the current calendar
     * day.
     */
    private DateFormat hourFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

    public static SerieListFragment newInstance() {
        return new SerieListFragment();
    }

    public SerieListFragment() {
        super("Home~SerieList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_serie_list, container, false);
        gridView = (RecyclerView) v.findViewById(R.id.serieGridView);
        // Tells the RecyclerView that adapter changes never change its own size, so it can skip a
        // full relayout on item inserts and removals.
        gridView.setHasFixedSize(true);
        // The column count comes from a resource integer, so it can differ per device
        // configuration without code changes.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.grid_columns));
        gridView.setLayoutManager(glm);


        // These options round the corners (radius 10) of every backdrop loaded into the grid.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        // This is Universal Image Loader's process-wide singleton, which must already be
        // initialised before any image is displayed.
        imageLoader = ImageLoader.getInstance();


        // The scroll listener gets the shared loader and is registered on the grid's scroll
        // events, tying image loading to scrolling.
        RecyclerPauseScollListener listener = new RecyclerPauseScollListener(imageLoader, true, true);
        gridView.addOnScrollListener(listener);

        //buttons
        View background = v.findViewById(R.id.fslBackground);
        ImageButton closeButton = (ImageButton) v.findViewById(R.id.serieListCloseBtn);

        // One listener serves both the background and the close button: it removes this fragment
        // in a transaction that uses the home enter and exit animators.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Custom animations apply only to operations added after them, so they must be set
                // before remove().
                transaction.setCustomAnimations(R.animator.home_enter, R.animator.home_exit);
                transaction.remove(SerieListFragment.this);
                transaction.commit();
            }
        };
        background.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        try {
            // The host activity must be a DrasaVikActivity. Any other host throws a
            // ClassCastException, which the catch below logs, and the grid is left without an
            // adapter.
            DatabaseHelper helper = ((DrasaVikActivity) getActivity()).getHelper();
            List<Serie> series = helper.getAllOrdered();
            // workingList has to be a separate copy. The adapter mutates `series` during
            // animateTo, while filtering must always start from this full list.
            workingList = new ArrayList<Serie>(series);
            final SerieAdapter adapter = new SerieAdapter(getActivity(), series);
            gridView.setAdapter(adapter);
        } catch (Exception e) {
            error(TAG, "Can't Query all series", e);
        }

        EditText searchInput = (EditText) v.findViewById(R.id.fslSearchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                List<Serie> newSeries;
                // Matching is a case-insensitive substring test, because the query and each name
                // are both lowercased; for example "abc" matches the name "xABCy".
                String text = s.toString().toLowerCase();
                // An empty query restores every series from workingList, in its original order.
                if (!text.equals("")) {
                    newSeries = new ArrayList<>();
                    for (Serie serie : workingList) {
                        // Entries with no series or no name can never match a query, so they are
                        // skipped.
                        if (serie == null || serie.getName() == null) {
                            continue;
                        }
                        if (serie.getName().toLowerCase().contains(text)) {
                            newSeries.add(serie);
                        }
                    }
                } else {
                    newSeries = new ArrayList<>(workingList);
                }
                // This reuses the adapter set in the try block. animateTo compares against the
                // adapter's current contents instead of replacing its data.
                final SerieAdapter adapter = (SerieAdapter) gridView.getAdapter();
                adapter.animateTo(newSeries);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return v;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Only a HomeActivity host gets the back-reference. onDetach clears it, so the activity
        // does not keep a detached fragment.
        if (ctx instanceof HomeActivity) {
            HomeActivity ha = (HomeActivity) ctx;
            ha.serieListFragment = this;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).serieListFragment = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Holds the full ordered list loaded at creation, never filtered; every search result is built
     * from it.
     */
    private List<Serie> workingList;

    /**
     * The adapter keeps a list that it edits itself. Each item method pairs one list change with
     * the matching RecyclerView notification, so the animations stay in step with the data.
     */
    private class SerieAdapter extends RecyclerView.Adapter<SerieAdapter.ViewHolder> {

        private List<Serie> series;
        private Context context;

        public void addItem(int position, Serie serie) {
            series.add(position, serie);
            notifyItemInserted(position);
        }

        public void removeItem(int position) {
            series.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Removing the item first shifts later items left, and inserting at toPosition then puts
         * it at its final index; for example, moving [A,B,C] from 0 to 2 gives [B,C,A].
         */
        public void moveItem(int fromPosition, int toPosition) {
            Serie serie = series.remove(fromPosition);
            series.add(toPosition, serie);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * The three passes must run in this order. Removals shrink the list to the items that
         * survive, additions insert new items at their target indices, and moves fix the order.
         * For example, going from [A,B,C] to [C,A]: B is removed, giving [A,C]; nothing is added;
         * then A moves from 0 to 1, giving [C,A]. Membership is decided by List.contains, that is
         * by Serie.equals.
         */
        public void animateTo(List<Serie> models) {
            applyAndAnimateRemovals(models);
            applyAndAnimateAdditions(models);
            applyAndAnimateMovedItems(models);
        }

        private void applyAndAnimateRemovals(List<Serie> newSeries) {
            // Walks backwards so that removing index i does not shift the indices still to be
            // visited.
            for (int i = series.size() - 1; i >= 0; i--) {
                final Serie model = series.get(i);
                if (!newSeries.contains(model)) {
                    removeItem(i);
                }
            }
        }

        private void applyAndAnimateAdditions(List<Serie> newSeries) {
            // After the removals, every item left is in the target list. So by step i all earlier
            // target items are present, the list has at least i entries, and the insert index is
            // always valid. Items that were kept may still sit in the wrong place, which the move
            // pass corrects.
            for (int i = 0, count = newSeries.size(); i < count; i++) {
                final Serie model = newSeries.get(i);
                if (!series.contains(model)) {
                    addItem(i, model);
                }
            }
        }

        private void applyAndAnimateMovedItems(List<Serie> newSeries) {
            // Walks from the end and moves each target item to its index. An indexOf result of -1
            // (item not present) is ignored.
            for (int toPosition = newSeries.size() - 1; toPosition >= 0; toPosition--) {
                final Serie model = newSeries.get(toPosition);
                final int fromPosition = series.indexOf(model);
                if (fromPosition >= 0 && fromPosition != toPosition) {
                    moveItem(fromPosition, toPosition);
                }
            }
        }

        public SerieAdapter(Context context, List<Serie> series) {
            this.series = series;
            this.context = context;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView countView;
            public TextView leftText;
            public TextView title;
            /**
             * Holds the id of the series currently bound to this holder. Every onBindViewHolder
             * rewrites it, so a click on a recycled view opens the right series.
             */
            public Long serieId;

            public ViewHolder(View v) {
                super(v);
                imageView = (ImageView) v.findViewById(R.id.swaImage);
                countView = (TextView) v.findViewById(R.id.swaNbEpisodes);
                leftText = (TextView) v.findViewById(R.id.swaLeftText);
                title = (TextView) v.findViewById(R.id.swaTitle);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SerieActivity.class);
                        intent.putExtra("serieId", serieId);

                        // SerieActivity receives the id under the "serieId" extra, and the
                        // scene-transition bundle animates the switch to it.
                        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());

                    }
                });
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.serie_watchlist_adapter, parent, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            Serie serie = series.get(position);
            holder.serieId = serie.getId();
            // The placeholder is set first so a recycled view never shows the previous series'
            // backdrop. Without a TMDB configuration, the placeholder stays.
            holder.imageView.setImageResource(R.drawable.grey_rect);
            TmdbConfig config = getConfig();
            if (config != null) {
                // The image path is built from the configuration's backdrop sizes and the series'
                // default fanart.
                imageLoader.displayImage(Tools.getTmdbPath(config, config.getBackdropSizes(), -3, serie.getDefaultFanart()), holder.imageView);
            }

            // The database is queried on every bind, on the thread that calls onBindViewHolder.
            Integer toWatch = helper.countEpisodeToWatch(serie.getId());
            // Both views are hidden first because holders are recycled. At most one of them is
            // then shown again.
            holder.leftText.setVisibility(View.GONE);
            holder.countView.setVisibility(View.GONE);
            holder.title.setText(serie.getName());
            // The unwatched count comes first. The next dated episode is checked only when nothing
            // is left to watch, and the announced-episode marker only when no dated episode is
            // found.
            if (toWatch > 0) {
                holder.countView.setText(toWatch.toString());
                holder.countView.setVisibility(View.VISIBLE);
            } else {
                Episode episode = helper.getNextEpisode(serie.getId());
                if (episode != null) {
                    holder.leftText.setVisibility(View.VISIBLE);
                    Calendar today = new GregorianCalendar();
                    Calendar ed = new GregorianCalendar();
                    ed.setTime(episode.getFirstAired());
                    // Same day means the same year and the same day-of-year in the default time
                    // zone, so an episode at 23:00 today shows a time and not a countdown.
                    boolean sameDay = (ed.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                            (ed.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
                    String displayText;
                    if (sameDay) {
                        displayText = hourFormat.format(ed.getTime());
                    } else {
                        // A positive day difference shows the days left through day_rest.
                        // Otherwise the hour difference is shown through hour_rest.
                        int diff = Tools.getDayDiff(today, ed);
                        if (diff > 0) {
                            displayText = getString(R.string.day_rest, diff);
                        } else {
                            diff = Tools.getHourDiff(today, ed);
                            displayText = getString(R.string.hour_rest, diff);
                        }
                    }

                    holder.leftText.setText(displayText);
                } else {

                    boolean hasNextEpisode = helper.hasAnnounceEpisode(serie.getId());
                    if (hasNextEpisode) {
                        holder.leftText.setVisibility(View.VISIBLE);
                        // A literal placeholder, shown when an episode is announced but no next
                        // dated episode was found.
                        holder.leftText.setText("???");
                    }
                }
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return series.size();
        }
    }
}
