/*
 * Holds one page of serie results with its paging counters, and the SearchResult type used for
 * each entry. Gson fills the fields by their JSON names, while the setters let code build a page
 * itself. newSearchResult gives such code an empty entry to fill. SearchResult carries the TMDB
 * fields plus the two app-only fields.
 */
package com.drasavik.drasavik.tmdb.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One page of a TMDB TV list (tv/popular, search/tv, discover/tv, tv/{id}/similar). The app also
 * builds pages by hand from Trakt lists and from its cache.
 */
public class SearchResponse {
    /**
     * page and the totals are primitives, so a key missing from the JSON reads as 0, not null.
     */
    private int page;
    private List<SearchResult> results;
    private int total_pages;
    /**
     * total_results has only a setter; nothing here reads it back.
     */
    private int total_results;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<SearchResult> getResults() {
        return results;
    }

    public void setResults(List<SearchResult> results) {
        this.results = results;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public void setTotal_pages(int total_pages) {
        this.total_pages = total_pages;
    }

    public void setTotal_results(int total_results) {
        this.total_results = total_results;
    }

    /**
     * This is an instance method, although SearchResult is a static nested class that can also be
     * created with new SearchResponse.SearchResult().
     */
    public SearchResult newSearchResult() {
        return new SearchResult();
    }

    /**
     * One serie of a list. It travels in Intents, so it is Serializable. genres (the names, comma
     * separated) and followed are filled by the app, never read from the JSON.
     */
    public static class SearchResult implements Serializable {
        /**
         * Fixed by hand, so adding or removing fields keeps old serialized forms readable, with
         * new fields left at their defaults. Adding a field whose runtime type cannot be
         * serialized would make writing the entry fail.
         */
        private static final long serialVersionUID = 1L;

        private Long id;
        private String name;
        private String original_name;
        private String overview;
        private String original_language;
        private String backdrop_path;
        private String poster_path;
        /**
         * Parsed from a yyyy-MM-dd string by RetrofitBuilder's Gson. If the date is absent or null
         * in the JSON, this stays null.
         */
        private Date first_air_date;
        /**
         * genre_ids has only a getter and origin_country only a setter. The ids are numbers, while
         * genres holds text.
         */
        private List<Integer> genre_ids;
        private List<String> origin_country;
        /**
         * Boxed numbers stay null when the JSON omits them, so unboxing them without a check can
         * throw a NullPointerException.
         */
        private Double vote_average;
        private Integer vote_count;
        private Double popularity;
        private String genres;
        /**
         * A primitive, so it starts false for every parsed entry until the app sets it.
         */
        private boolean followed;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOriginal_name() {
            return original_name;
        }

        public void setOriginal_name(String original_name) {
            this.original_name = original_name;
        }

        public String getOverview() {
            return overview;
        }

        public void setOverview(String overview) {
            this.overview = overview;
        }

        public String getOriginal_language() {
            return original_language;
        }

        public void setOriginal_language(String original_language) {
            this.original_language = original_language;
        }

        public String getBackdrop_path() {
            return backdrop_path;
        }

        public void setBackdrop_path(String backdrop_path) {
            this.backdrop_path = backdrop_path;
        }

        public String getPoster_path() {
            return poster_path;
        }

        public void setPoster_path(String poster_path) {
            this.poster_path = poster_path;
        }

        public Date getFirst_air_date() {
            return first_air_date;
        }

        public void setFirst_air_date(Date first_air_date) {
            this.first_air_date = first_air_date;
        }

        public List<Integer> getGenre_ids() {
            return genre_ids;
        }

        public void setOrigin_country(List<String> origin_country) {
            this.origin_country = origin_country;
        }

        public Double getVote_average() {
            return vote_average;
        }

        public void setVote_average(Double vote_average) {
            this.vote_average = vote_average;
        }

        public Integer getVote_count() {
            return vote_count;
        }

        public void setVote_count(Integer vote_count) {
            this.vote_count = vote_count;
        }

        public Double getPopularity() {
            return popularity;
        }

        public void setPopularity(Double popularity) {
            this.popularity = popularity;
        }

        public String getGenres() {
            return genres;
        }

        public void setGenres(String genres) {
            this.genres = genres;
        }

        public boolean isFollowed() {
            return followed;
        }

        public void setFollowed(boolean followed) {
            this.followed = followed;
        }
    }
}
