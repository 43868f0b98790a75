/*
 * Feeds a RecyclerView with search results, each row showing a poster, name, genres and a follow
 * button, plus one extra loading row at the end while `loading` is true. animateTo brings the held
 * list in line with a new one in three passes: removals, then additions, then moves. Each pass
 * changes `series` and sends the matching item-level notify call, so the view animates rows
 * instead of redrawing them. Rows bind by view type: type 0 rows read from `series` and check the
 * database for followed state, and type 1 rows start their animation on bind and stop it on
 * recycle. Tapping a row opens SerieActivity, and the follow button saves the result and then
 * calls the listener.
 */
package com.drasavik.drasavik.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.activities.SerieActivity;
import com.drasavik.drasavik.model.db.DatabaseHelper;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.utils.SerieHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    /**
     * Called by the hosting screen's implementation after the follow button has saved a result, so
     * the screen can refresh its header with that series.
     */
    public interface SearchAdapterListener {
        void updateHeaderFromSearch(SearchResponse.SearchResult serie);
    }

    /**
     * When true, getItemCount adds one row after the results to hold the loading indicator. The
     * adapter never changes this flag itself, so whoever toggles it must also notify the view that
     * a row was inserted or removed.
     */
    public boolean loading = false;

    private final SearchAdapterListener listener;

// ------------------------------------------>

    private List<SearchResponse.SearchResult> series;
    /**
     * Used to start activities, open the database and follow series. Row clicks cast it to
     * Activity for the scene transition, so it must be an Activity.
     */
    private final Context context;

// ------------------------------------------>

    public SearchAdapter(Context context, SearchAdapterListener listener, List<SearchResponse.SearchResult> series) {
        // The list is stored by reference, so animateTo changes the caller's list and getSeries
        // returns that same instance.
        this.series = series;
        this.context = context;
        this.listener = listener;
    }

// ------------------------------------------>

    private void addItem(int position, SearchResponse.SearchResult serie) {
        // Each helper makes one list change and sends exactly that notification, so the adapter's
        // positions stay the same as what the view was told.
        series.add(position, serie);
        notifyItemInserted(position);
    }

    private void removeItem(int position) {
        series.remove(position);
        notifyItemRemoved(position);
    }

    private void moveItem(int fromPosition, int toPosition) {
        // Removing first and then inserting means toPosition is an index in the shortened list,
        // which matches how notifyItemMoved treats a move.
        SearchResponse.SearchResult serie = series.remove(fromPosition);
        series.add(toPosition, serie);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Matching uses SearchResult equality through contains and indexOf. Example: old [A,B,C] and
     * new [B,D]. The removals pass drops C, then A, leaving [B]. The additions pass inserts D at
     * index 1, giving [B,D]. The moves pass then finds nothing to move.
     */
    public void animateTo(List<SearchResponse.SearchResult> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<SearchResponse.SearchResult> newSeries) {
        // Walks backwards so that removing index i does not shift the indexes still to be visited.
        for (int i = series.size() - 1; i >= 0; i--) {
            final SearchResponse.SearchResult model = series.get(i);
            if (!newSeries.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<SearchResponse.SearchResult> newSeries) {
        // Inserts each missing entry at its index in newSeries. The count is read once, which
        // works because only series changes during the loop, not newSeries.
        for (int i = 0, count = newSeries.size(); i < count; i++) {
            final SearchResponse.SearchResult model = newSeries.get(i);
            if (!series.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<SearchResponse.SearchResult> newSeries) {
        // Walks target positions from the end and moves each entry already present in series to
        // its index in newSeries.
        for (int toPosition = newSeries.size() - 1; toPosition >= 0; toPosition--) {
            final SearchResponse.SearchResult model = newSeries.get(toPosition);
            final int fromPosition = series.indexOf(model);
            // Skips entries whose indexOf is -1 (not in series) and entries that are already at
            // their target index.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

// ------------------------------------------>

    public List<SearchResponse.SearchResult> getSeries() {
        return series;
    }

// ------------------------------------------>

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchViewHolder holder;
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Type 0 is a result row and any other value is the loading row, as decided by
        // getItemViewType.
        if(viewType == 0) {
            View v = layoutInflater.inflate(R.layout.search_trend_adapter, parent, false);
            holder = new SearchItemViewHolder(v);
        } else {
            View v = layoutInflater.inflate(R.layout.search_loading_more, parent, false);
            holder = new SearchProgressHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        // Uses the position-based type again instead of the holder's class, so the boundary here
        // must stay the same as in getItemViewType.
        if(getItemViewType(position) == 0) {
            final SearchResponse.SearchResult serie = series.get(position);
            holder.updateFromSerie(serie);
        } else {
            holder.updateProgress();
        }
    }

    @Override
    public void onViewRecycled(SearchViewHolder holder) {
        // Stops a loading row's animation, or clears a result row's bound item, when the view is
        // reused.
        holder.recycle();
    }

    // Rows past the results are the loading indicator
    @Override
    public int getItemViewType(int position) {
        // Example: with 3 results and loading true, getItemCount is 4 and position 3 returns type
        // 1.
        return position >= series.size() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero results, so with loading true only the loading row is shown.
        int size = 0;
        if(series != null){
            size = series.size();
        }
        if(loading){
            return size + 1;
        }
        return size;
    }


// ------------------------------------------>

    abstract class SearchViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shared base lets one adapter hold both row kinds. Each subclass leaves empty the hook
         * that belongs to the other kind.
         */
        SearchViewHolder(View itemView) {
            super(itemView);
        }

        abstract void updateFromSerie(SearchResponse.SearchResult serie);

        abstract void updateProgress();

        abstract void recycle();
    }

// ------------------------------------------>

    private class SearchProgressHolder extends SearchViewHolder {

        private AnimationDrawable ad;

        private SearchProgressHolder(View itemView) {
            super(itemView);
            ImageView iv = (ImageView) itemView.findViewById(R.id.moreLoadingIndicator);
            // Assumes the layout gives this image an AnimationDrawable; the cast throws otherwise.
            ad = (AnimationDrawable) iv.getDrawable();
        }

        @Override
        public void updateFromSerie(SearchResponse.SearchResult serie) {

        }

        @Override
        public void updateProgress() {
            // Restarted on every bind and stopped in recycle, so the animation runs only while the
            // row is attached.
            ad.start();
        }

        @Override
        public void recycle() {
            ad.stop();
        }
    }

// ------------------------------------------>

    private class SearchItemViewHolder extends SearchViewHolder {

        private ImageView imgView;
        private TextView titleView;
        private TextView kindView;
        private ImageButton followBtn;

        /**
         * The item currently shown. It is set in updateFromSerie, cleared in recycle, and read by
         * both click listeners.
         */
        private SearchResponse.SearchResult searchSerie;

        private SearchItemViewHolder(View itemView) {
            super(itemView);
            imgView = (ImageView) itemView.findViewById(R.id.staImg);
            titleView = (TextView) itemView.findViewById(R.id.staTitle);
            kindView = (TextView) itemView.findViewById(R.id.staKinds);
            followBtn = (ImageButton) itemView.findViewById(R.id.staFollowBtn);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A followed series is opened by its id alone. Otherwise the whole search
                    // result travels as an extra, so it must be Serializable or Parcelable.
                    if(searchSerie.isFollowed()) {
                        Intent intent = new Intent(v.getContext(), SerieActivity.class);
                        intent.putExtra("serieId", searchSerie.getId());
                        // Casting the context to Activity is needed for the shared-element
                        // transition bundle.
                        context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                    } else {
                        Intent intent = new Intent(v.getContext(), SerieActivity.class);
                        intent.putExtra("searchSerie", searchSerie);
                        context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                    }
                }
            });

            followBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saves the series, hides the button right away without rebinding, then calls
                    // the listener. A later bind recomputes visibility from the database.
                    SerieHelper.followSerie(context, searchSerie);
                    followBtn.setVisibility(View.INVISIBLE);
                    listener.updateHeaderFromSearch(searchSerie);
                }
            });
        }

        @Override
        public void updateFromSerie(SearchResponse.SearchResult sSerie) {
            searchSerie = sSerie;
            // Resets to the grey placeholder first, so a reused view does not keep the previous
            // row's poster while loading, or when there is no poster path.
            imgView.setImageResource(R.drawable.grey_rect);
            if(sSerie.getPoster_path() != null){
                ImageLoader.getInstance().displayImage(sSerie.getPoster_path(), imgView);
            }
            titleView.setText(sSerie.getName());
            kindView.setText(sSerie.getGenres());

            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            // Followed state is read from the database on every bind and written onto the result
            // object, which the row click handler then checks.
            searchSerie.setFollowed(helper.getSerieDAO().exist(searchSerie.getId()));
            if(searchSerie.isFollowed())
                followBtn.setVisibility(View.INVISIBLE);
            else
                followBtn.setVisibility(View.VISIBLE);
            // A helper is obtained and closed for each bind.
            helper.close();
        }

        @Override
        public void updateProgress() {

        }

        @Override
        public void recycle() {
            // Drops the reference so a recycled holder does not keep its last result.
            searchSerie = null;
        }
    }


}
