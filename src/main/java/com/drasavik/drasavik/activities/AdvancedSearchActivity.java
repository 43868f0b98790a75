/*
 * Collects advanced-search criteria and starts a discovery search. The form fragment reports picks
 * through the callback methods, which add genres and networks to the selection lists, remove them,
 * or record the before and after dates. The full genre list comes from the database and the
 * network list from a bundled JSON resource, and both are exposed to the form through getters.
 * Tapping the search button turns the selections into id lists, opens the search screen in
 * advanced mode, and sends a discover request for page 1 to the TMDB intent service. The lists and
 * the callback are only set once onCreate has run.
 */
package com.drasavik.drasavik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.activities.fragments.AdvancedSearchActivityFragment;
import com.drasavik.drasavik.model.db.Genre;
import com.drasavik.drasavik.tmdb.models.TmdbNetwork;
import com.drasavik.drasavik.tmdb.services.TmdbIntentServices;
import com.drasavik.drasavik.utils.JsonResourceReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class AdvancedSearchActivity extends DrasaVikActivity implements AdvancedSearchActivityFragment.AdvancedSearchFragmentCallback {

    /**
     * The selected and remove callbacks keep these lists free of duplicates, using the element
     * types' equals. The getters hand out these live lists, not copies.
     */
    private List<Genre> selectedGenres = new ArrayList<>();
    private List<TmdbNetwork> selectedNetworks = new ArrayList<>();
    private List<Genre> genres;
    private List<TmdbNetwork> networks;
    /**
     * Both bounds stay null until the form reports a date, and they are passed to discover as they
     * are, null included.
     */
    private Calendar before, after;

    public AdvancedSearchActivityFragment fragmentForm;

    public AdvancedSearchActivity() {
        // Passing true makes the base class record this screen for analytics on each start.
        super("AdvancedSearchActivity", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing false skips the base class's EventBus registration for this screen.
        internalCreate(R.layout.activity_advanced_search, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.aasFabSearchButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ids keep the order in which the items were selected; empty selections give
                // empty lists.
                List<Long> genreIds = new ArrayList<Long>();
                List<Long> networkIds = new ArrayList<Long>();

                for (Genre g : selectedGenres) {
                    genreIds.add(g.getId());
                }

                for (TmdbNetwork n : selectedNetworks) {
                    networkIds.add(n.getId());
                }

                // The search screen is started before the discover request is sent.
                Intent intent = new Intent(AdvancedSearchActivity.this, SearchActivity.class);
                intent.putExtra(SearchActivity.SEARCH_TYPE, SearchActivity.ADVANCED);
                startActivity(intent);

                TmdbIntentServices.discover(AdvancedSearchActivity.this,
                        before, after, genreIds, networkIds, 1);
            }
        });

        // The networks come from a raw JSON array and are copied into a mutable list.
        JsonResourceReader reader = new JsonResourceReader(getResources(), R.raw.networks);
        TmdbNetwork[] ns = reader.constructUsingGson(TmdbNetwork[].class);
        networks = new ArrayList<TmdbNetwork>();
        Collections.addAll(networks, ns);

        genres = getHelper().getGenreDAO().getAll();

        // The fragment lookup needs the layout that internalCreate set above. Registering this
        // activity as the callback gives the form access to the lists and the pick events.
        fragmentForm = (AdvancedSearchActivityFragment) getFragmentManager().findFragmentById(R.id.asFragmentForm);
        fragmentForm.setOnFragmentCallback(this);
    }

    @Override
    public boolean onGenreSelected(Genre genre) {
        // Returns true only when the genre is newly added. Picking an equal genre a second time
        // leaves the list unchanged and returns false.
        boolean result = false;
        if (!selectedGenres.contains(genre)) {
            this.selectedGenres.add(genre);
            result = true;
        }

        return result;
    }

    @Override
    public boolean onNetworkSelected(TmdbNetwork network) {
        boolean result = false;
        if (!selectedNetworks.contains(network)) {
            this.selectedNetworks.add(network);
            result = true;
        }

        return result;
    }

    @Override
    public boolean onGenreRemoved(Genre genre) {
        // Removes the first equal element and returns false if the genre was not selected.
        return selectedGenres.remove(genre);
    }

    @Override
    public boolean onNetworkRemoved(TmdbNetwork network) {
        return selectedNetworks.remove(network);
    }

    @Override
    public List<Genre> getSelectedGenres() {
        return this.selectedGenres;
    }

    @Override
    public List<TmdbNetwork> getSelectedNetworks() {
        return this.selectedNetworks;
    }

    @Override
    public List<Genre> getGenres() {
        return this.genres;
    }

    @Override
    public List<TmdbNetwork> getNetworks() {
        return this.networks;
    }

    @Override
    public void onBeforeSelectedDate(Calendar date) {
        before = date;
    }

    @Override
    public void onAfterSelectedDate(Calendar date) {
        after = date;
    }
}
