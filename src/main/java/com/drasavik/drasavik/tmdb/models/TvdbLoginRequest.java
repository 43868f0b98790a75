package com.drasavik.drasavik.tmdb.models;

/**
 * Body of the TVDB login: the API key.
 */
public class TvdbLoginRequest {
    private String apikey;

    public TvdbLoginRequest(String apikey) {
        this.apikey = apikey;
    }
}
