package com.drasavik.drasavik.tmdb.models;

/**
 * Answer of the TVDB login: the token sent as "Bearer token" on the other calls.
 */
public class TvdbToken {
    private String token;

    public String getToken() {
        return token;
    }
}
