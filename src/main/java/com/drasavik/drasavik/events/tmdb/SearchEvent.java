/*
 * Result event for a series search, tagged by the kind of search. Each constructor fills only the
 * fields its kind uses and leaves the rest null or false. The no-argument constructor builds
 * SEARCH_ERROR with no response. The typed constructor lets the caller pick any type and is the
 * only one that can set fromCache. The others fix the type to ADVANCED, SIMILAR or SEARCH_RESULT
 * and store the advanced filters, similar id or query. AdvancedParameters is a changeable holder
 * for genre ids, network ids and a date range.
 */
package com.drasavik.drasavik.events.tmdb;

import com.drasavik.drasavik.events.Event;
import com.drasavik.drasavik.tmdb.models.SearchResponse;

import java.util.Calendar;
import java.util.List;

public class SearchEvent extends Event {

    /**
     * The event stores this object by reference, so setter calls made after the event is built
     * show through getAdvancedParameters.
     */
    public static class AdvancedParameters {
        private List<Long> genreIds;
        private List<Long> networkIds;
        private Calendar dateBefore;
        private Calendar dateAfter;

        public AdvancedParameters(List<Long> genreIds, List<Long> networkIds, Calendar dateBefore, Calendar dateAfter) {
            this.genreIds = genreIds;
            this.networkIds = networkIds;
            this.dateBefore = dateBefore;
            this.dateAfter = dateAfter;
        }

        public List<Long> getGenreIds() {
            return genreIds;
        }

        public void setGenreIds(List<Long> genreIds) {
            this.genreIds = genreIds;
        }

        public List<Long> getNetworkIds() {
            return networkIds;
        }

        public void setNetworkIds(List<Long> networkIds) {
            this.networkIds = networkIds;
        }

        public Calendar getDateBefore() {
            return dateBefore;
        }

        public void setDateBefore(Calendar dateBefore) {
            this.dateBefore = dateBefore;
        }

        public Calendar getDateAfter() {
            return dateAfter;
        }

        public void setDateAfter(Calendar dateAfter) {
            this.dateAfter = dateAfter;
        }
    }

    // -------------------------------------------

    private final SearchResponse response;
    private final String query;
    private final Long similarId;
    private final boolean fromCache;
    private final AdvancedParameters advancedParameters;

    /**
     * Error event: response, query, similar id and filters are all null, and fromCache is false.
     */
    public SearchEvent() {
        super(SearchEventType.SEARCH_ERROR);
        response = null;
        query = null;
        similarId = null;
        fromCache = false;
        advancedParameters = null;
    }

    /**
     * The caller picks the type here, so receivers cannot infer which optional fields are set from
     * the constructor alone.
     */
    public SearchEvent(SearchEventType type, SearchResponse response, boolean fromCache) {
        super(type);
        this.response = response;
        this.query = null;
        this.similarId = null;
        this.fromCache = fromCache;
        advancedParameters = null;
    }

    /**
     * The filters that produced this response travel with it, so receivers can tell which advanced
     * search it answers.
     */
    public SearchEvent(SearchResponse response, AdvancedParameters advancedParameters) {
        super(SearchEventType.ADVANCED);
        this.response = response;
        this.query = null;
        this.similarId = null;
        fromCache = false;
        this.advancedParameters = advancedParameters;
    }

    /**
     * Carries the id of the series whose similar titles were searched.
     */
    public SearchEvent(SearchResponse response, Long similarId) {
        super(SearchEventType.SIMILAR);
        this.response = response;
        this.query = null;
        this.similarId = similarId;
        fromCache = false;
        advancedParameters = null;
    }

    /**
     * Keeps the query text so receivers can match results to the search that produced them.
     */
    public SearchEvent(SearchResponse response, String query) {
        super(SearchEventType.SEARCH_RESULT);
        this.response = response;
        this.query = query;
        this.similarId = null;
        fromCache = false;
        advancedParameters = null;
    }

    /**
     * Same SEARCH_RESULT type as the query constructor but with a null query, so getQuery cannot
     * be assumed non-null for this type.
     */
    public SearchEvent(SearchResponse response) {
        super(SearchEventType.SEARCH_RESULT);
        this.response = response;
        this.query = null;
        this.similarId = null;
        fromCache = false;
        advancedParameters = null;
    }

    public SearchResponse getResponse() {
        return response;
    }

    public String getQuery() {
        return query;
    }

    public Long getSimilarId() {
        return similarId;
    }

    public AdvancedParameters getAdvancedParameters() {
        return advancedParameters;
    }

    // -------------------------------------------

    public enum SearchEventType {
        /**
         * SEARCH_ERROR, SEARCH_RESULT, ADVANCED and SIMILAR are set by fixed constructors. Other
         * values such as TRENDING, POPULAR and WAITING can only arrive through the typed
         * constructor.
         */
        SEARCH_RESULT, SEARCH_ERROR, TRENDING, POPULAR, SIMILAR, WAITING, ADVANCED
    }
}
