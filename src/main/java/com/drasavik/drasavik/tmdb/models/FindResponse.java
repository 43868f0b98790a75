package com.drasavik.drasavik.tmdb.models;

import java.util.List;

/**
 * TMDB find/{external id}: the series known under an id of another service.
 */
public class FindResponse {
    private List<SearchResponse.SearchResult> tv_results;

    public List<SearchResponse.SearchResult> getTv_results() {
        return tv_results;
    }
}
