/*
 * Abstract IntentService base that gives subclasses a TmdbApi client created from
 * RetrofitBuilder's adapter, with the language option on unless they ask otherwise.
 */
package com.drasavik.drasavik.tmdb.services;

import android.app.IntentService;

import com.drasavik.drasavik.tmdb.rest.TmdbApi;

public abstract class TmdbService extends IntentService {

    public TmdbService(String name) {
        super(name);
    }

    protected TmdbApi getTmdbApi() {
        return getTmdbApi(true);
    }

    protected TmdbApi getTmdbApi(boolean withLanguage) {
        return RetrofitBuilder.getAdapter(this, withLanguage).create(TmdbApi.class);
    }

}
