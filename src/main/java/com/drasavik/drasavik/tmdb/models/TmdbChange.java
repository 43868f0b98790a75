package com.drasavik.drasavik.tmdb.models;

import java.util.List;

/**
 * One page of TMDB tv/changes: the ids of the series changed since a date.
 */
public class TmdbChange {
    private List<TmdbChangeResult> results;
    private int total_pages;

    public List<TmdbChangeResult> getResults() {
        return results;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public static class TmdbChangeResult {
        private Long id;

        public Long getId() {
            return id;
        }
    }
}
