package com.drasavik.drasavik.tmdb.models;

import java.util.List;

/**
 * TMDB genre/tv/list. Genre is also the element of a serie's genres.
 */
public class GenreResponse {
    private List<Genre> genres;

    public List<Genre> getGenres() {
        return genres;
    }

    public static class Genre {
        private Long id;
        private String name;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
