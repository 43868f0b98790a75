package com.drasavik.drasavik.tmdb.models;

import java.util.List;

/**
 * TMDB person/{id}/tv_credits: the series an actor played in.
 */
public class ActorResponse {
    private List<CastResponse> cast;

    public List<CastResponse> getCast() {
        return cast;
    }

    public static class CastResponse {
        /**
         * The id of the serie, not of the person.
         */
        private Long id;

        public Long getId() {
            return id;
        }
    }
}
