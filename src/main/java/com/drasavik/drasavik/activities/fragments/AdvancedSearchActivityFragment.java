/*
 * Gathers advanced-search criteria in a fragment: networks and genres are picked through
 * autocomplete fields and shown as tappable buttons in two horizontal grids, and optional "before"
 * and "after" dates are picked from a date dialog. All search state lives with the callback: the
 * fragment reads the full and the selected lists from it, reports each pick, removal and date to
 * it, and refreshes a grid only when the callback returns true. Views are bound in onCreateView
 * and released in onDestroyView. setOnFragmentCallback has to come after binding, because init
 * wires the adapters and listeners only while networkInput is non-null.
 */
package com.drasavik.drasavik.activities.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnFocusChange;
import butterknife.Unbinder;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.Genre;
import com.drasavik.drasavik.tmdb.models.TmdbNetwork;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AdvancedSearchActivityFragment extends DrasaVikFragment {

    private Unbinder          unbinder;
    @BindView(R.id.asGenreInput)
    public AutoCompleteTextView genreInput;

    @BindView(R.id.asGenreList)
    public RecyclerView genreList;

    @BindView(R.id.asNetworksInput)
    public AutoCompleteTextView networkInput;

    @BindView(R.id.asNetworkList)
    public RecyclerView networkList;

    @BindView(R.id.asBtnBefore)
    public EditText      btnBefore;

    @BindView(R.id.asBtnAfter)
    public EditText      btnAfter;

    /**
     * These only keep references, since each ClearTouchListener registers itself on its field when
     * constructed.
     */
    private ClearTouchListener beforeListener;
    private ClearTouchListener afterListener;
    /**
     * Null until setOnFragmentCallback; the date handlers check for null before reporting a date.
     */
    private AdvancedSearchFragmentCallback mAsfCallback;

    /**
     * The name passed up identifies this fragment to DrasaVikFragment.
     */
    public AdvancedSearchActivityFragment() {
        // Required empty public constructor
        super("AdvancedSearchActivityFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View res = inflater.inflate(R.layout.fragment_advanced_search, container, false);
        // The returned Unbinder is kept so onDestroyView can null the bound fields and remove the
        // focus listeners; calling unbind a second time throws.
        unbinder = ButterKnife.bind(this, res);
        return res;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stores the callback, then wires the inputs and grids from its lists through init; init does
     * nothing if the views are not bound yet.
     */
    public void setOnFragmentCallback(AdvancedSearchFragmentCallback callback) {
        mAsfCallback = callback;
        init();
    }

    /**
     * Called on every focus change of the before field, and only gaining focus opens the picker,
     * so the field behaves like a button. The picker starts at today from a fresh
     * GregorianCalendar; on confirm the same calendar is set, shown formatted, passed to the
     * callback, and a cross drawable is added on the right for ClearTouchListener to detect.
     */
    @OnFocusChange(R.id.asBtnBefore)
    public void beforeClickHandler(boolean focused) {
        if (focused) {
            hideKeyboard();
            final Calendar cal = new GregorianCalendar();
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int month, int dayOfMonth) {
                            // DatePicker and Calendar both count months from zero, so a picked
                            // March arrives as 2 and is stored unchanged.
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, month);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            btnBefore.setText(Tools.formatDate(getActivity(), cal));
                            if (mAsfCallback != null) mAsfCallback.onBeforeSelectedDate(cal);
                            btnBefore.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.black_cross), null);
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    /**
     * Same flow as beforeClickHandler, but for the after field, reporting through
     * onAfterSelectedDate.
     */
    @OnFocusChange(R.id.asBtnAfter)
    public void afterClickHandler(boolean focused) {
        if (focused) {
            hideKeyboard();
            final Calendar cal = new GregorianCalendar();
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int month, int dayOfMonth) {
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, month);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            btnAfter.setText(Tools.formatDate(getActivity(), cal));
                            if (mAsfCallback != null) mAsfCallback.onAfterSelectedDate(cal);
                            btnAfter.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.black_cross), null);
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    private void hideKeyboard() {
        // Focusing the EditText can raise the soft keyboard, which would sit over the date dialog;
        // this needs the fragment attached and its view created.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void init() {
        if (networkInput != null) {
            // The dropdown suggests from the callback's full network list; the grid below shows
            // only the selected ones.
            networkInput.setAdapter(new NetworkAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, mAsfCallback.getNetworks()));
            networkInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final TmdbNetwork network = (TmdbNetwork) networkInput.getAdapter().getItem(position);
                    // The list is refreshed and the input cleared only when the callback returns
                    // true.
                    if (mAsfCallback.onNetworkSelected(network)) {
                        networkList.getAdapter().notifyDataSetChanged();
                        networkInput.setText("");
                    }
                }
            });
            // Two rows scrolling sideways; the adapter keeps the list returned by
            // getSelectedNetworks, so notifyDataSetChanged shows whatever that list holds after
            // the callback changes it.
            networkList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
            networkList.setAdapter(new NetworkRecyclerAdapter(mAsfCallback.getSelectedNetworks()));

            // Genres follow the same pattern as networks: full list in the dropdown, selected list
            // in the grid, refresh only on a true return.
            genreInput.setAdapter(new GenreAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, mAsfCallback.getGenres()));
            genreInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Genre genre = (Genre) genreInput.getAdapter().getItem(position);
                    if (mAsfCallback.onGenreSelected(genre)) {
                        genreList.getAdapter().notifyDataSetChanged();
                        genreInput.setText("");
                    }
                }
            });
            genreList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
            genreList.setAdapter(new GenreRecyclerAdapter(mAsfCallback.getSelectedGenres()));

            // Each date field gets its own listener, so tapping its cross clears only that field.
            beforeListener = new ClearTouchListener(btnBefore);
            afterListener = new ClearTouchListener(btnAfter);
        }
    }


    /**
     * The boolean results of the select and remove methods decide whether the fragment refreshes a
     * grid and clears the input; the date methods get null when a date is cleared.
     */
    public interface AdvancedSearchFragmentCallback {
        boolean onNetworkSelected(TmdbNetwork network);

        boolean onNetworkRemoved(TmdbNetwork network);

        boolean onGenreSelected(Genre genre);

        boolean onGenreRemoved(Genre genre);

        void onBeforeSelectedDate(Calendar date);

        void onAfterSelectedDate(Calendar date);

        List<TmdbNetwork> getNetworks();

        List<TmdbNetwork> getSelectedNetworks();

        List<Genre> getGenres();

        List<Genre> getSelectedGenres();
    }

    /**
     * ArrayAdapter with a name-prefix filter. items is the list handed to the ArrayAdapter
     * superclass, which the filter's clear and add rewrite, while cloneItems is a copy taken at
     * construction, so every filtering pass searches the full original set and not the last
     * filtered one.
     */
    private abstract class AdvancedSearchAdapter<T> extends ArrayAdapter<T> {

        abstract void setName(TextView view, T item);

        abstract String getName(T item);

        private final List<T> items;
        private final List<T> cloneItems;
        private final int resource;

        AdvancedSearchAdapter(@NonNull Context context, @LayoutRes int resource, List<T> items) {
            super(context, resource, items);
            this.items = items;
            this.cloneItems = new ArrayList<>(items);
            this.resource = resource;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view;
            // A recycled row is reused as is; otherwise the row layout given to the constructor is
            // inflated.
            if (convertView == null) view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            else view = convertView;
            // Only a TextView row gets its name set; the dropdown layout used by init has a
            // TextView as its root.
            if (view instanceof TextView) {
                setName((TextView) view, items.get(position));
            }
            return view;
        }

        @Override
        @NonNull
        public Filter getFilter() {
            return nameFilter;
        }

        private Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // When a suggestion is chosen, its name is the text written into the field.
                return getName((T) resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    List<T> suggestions = new ArrayList<>();
                    for (T item : cloneItems) {
                        String name = getName(item);
                        if (name != null && name.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            suggestions.add(item);
                        }
                    }
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Contents are replaced only when something matched; with a count of 0 the
                // previous suggestions stay in the adapter.
                ArrayList<T> filteredList = (ArrayList<T>) results.values;
                if (results != null && results.count > 0) {
                    clear();
                    for (T item : filteredList) {
                        add(item);
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Network names supply both the shown row text and the filter key.
     */
    private class NetworkAdapter extends AdvancedSearchAdapter<TmdbNetwork> {

        NetworkAdapter(@NonNull Context context, @LayoutRes int resource, List<TmdbNetwork> items) {
            super(context, resource, items);
        }

        @Override
        void setName(TextView view, TmdbNetwork item) {
            view.setText(item.getName());
        }

        @Override
        String getName(TmdbNetwork item) {
            return item.getName();
        }
    }

    /**
     * Genre names supply both the shown row text and the filter key.
     */
    private class GenreAdapter extends AdvancedSearchAdapter<Genre> {

        GenreAdapter(@NonNull Context context, @LayoutRes int resource, List<Genre> items) {
            super(context, resource, items);
        }

        @Override
        void setName(TextView view, Genre item) {
            view.setText(item.getName());
        }

        @Override
        String getName(Genre item) {
            return item.getName();
        }
    }

    /**
     * Backs the grids of selected items. Every row, for genres as well as networks, inflates the
     * network_button_adapter layout, and subclasses only choose the holder type. A null list
     * counts as empty.
     */
    private abstract class RecyclerAdvancedSearchAdapter<T> extends RecyclerView.Adapter<AdvancedSearchHolder<T>> {

        private final List<T> items;

        RecyclerAdvancedSearchAdapter(List<T> items) {
            this.items = items;
        }

        abstract AdvancedSearchHolder<T> newHolder(View view);

        @Override
        public AdvancedSearchHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.network_button_adapter, parent, false);
            return newHolder(view);
        }

        @Override
        public void onBindViewHolder(AdvancedSearchHolder<T> holder, int position) {
            holder.fillWith(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

    }

    /**
     * A click calls clickHandler only after an item has been bound; fill is skipped when the row
     * has no nbaButtonTitle view.
     */
    private abstract class AdvancedSearchHolder<T> extends RecyclerView.ViewHolder {
        final TextView buttonView;
        protected T item;

        AdvancedSearchHolder(View itemView) {
            super(itemView);
            buttonView = (TextView) itemView.findViewById(R.id.nbaButtonTitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) clickHandler();
                }
            });
        }

        abstract void fill();

        abstract void clickHandler();

        void fillWith(T item) {
            // Set before fill because both fill and the click handler read this field.
            this.item = item;
            if (buttonView != null) fill();
        }

    }

    /**
     * Network grid rows use NetworkViewHolder, whose click asks the callback to remove that
     * network.
     */
    private class NetworkRecyclerAdapter extends RecyclerAdvancedSearchAdapter<TmdbNetwork> {

        NetworkRecyclerAdapter(List<TmdbNetwork> items) {
            super(items);
        }

        @Override
        AdvancedSearchHolder<TmdbNetwork> newHolder(View view) {
            return new NetworkViewHolder(view);
        }
    }

    private class NetworkViewHolder extends AdvancedSearchHolder<TmdbNetwork> {

        NetworkViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void fill() {
            // The button shows the network's name.
            buttonView.setText(item.getName());
        }

        @Override
        void clickHandler() {
            // As with selection, removal refreshes the list only when the callback returns true.
            if (mAsfCallback.onNetworkRemoved(item)) networkList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Genre grid rows use GenreViewHolder, whose click asks the callback to remove that genre.
     */
    private class GenreRecyclerAdapter extends RecyclerAdvancedSearchAdapter<Genre> {

        GenreRecyclerAdapter(List<Genre> items) {
            super(items);
        }

        @Override
        AdvancedSearchHolder<Genre> newHolder(View view) {
            return new GenreViewHolder(view);
        }
    }

    private class GenreViewHolder extends AdvancedSearchHolder<Genre> {

        GenreViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void fill() {
            buttonView.setText(item.getName());
        }

        @Override
        void clickHandler() {
            // The genre grid is refreshed only when the callback reports the removal with true.
            if (mAsfCallback.onGenreRemoved(item)) genreList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Clears a date field when its cross drawable is tapped. It registers itself as the field's
     * touch listener in its constructor.
     */
    private class ClearTouchListener implements View.OnTouchListener {

        private final EditText target;

        ClearTouchListener(EditText target) {
            this.target = target;
            this.target.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the finger release is checked; every other event returns false and goes on to
            // the field's normal handling.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Compound drawables come in left, top, right, bottom order, so index 2 is the
                // cross added after a date is picked.
                Drawable drawable = target.getCompoundDrawables()[2];
                // A release over the right-hand drawable clears the date and takes the cross away.
                // The release is measured from the field's own left edge.
                if (drawable != null && event.getX() >= target.getWidth() - drawable.getBounds().width()) {
                    // With a 300-pixel-wide field and a 48-pixel cross, a release at x 252 or more
                    // ends up here.
                    target.setText("");
                    target.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    // The field is told apart by identity, and any field other than btnAfter is
                    // treated as the before field.
                    if (target == btnAfter) mAsfCallback.onAfterSelectedDate(null);
                    else mAsfCallback.onBeforeSelectedDate(null);
                    // Returning true consumes the release, so the field's own touch handling does
                    // not see it.
                    return true;
                }
            }
            return false;
        }

    }
}
