package com.drasavik.drasavik.tmdb.models;

/**
 * One item of a Trakt show list (shows/trending, shows/anticipated). Only the TMDB id of the
 * show is read.
 */
public class TrendingResponse {
    private Show show;

    public Show getShow() {
        return show;
    }

    public static class Show {
        private Ids ids;

        public Ids getIds() {
            return ids;
        }
    }

    public static class Ids {
        private Long tmdb;

        public Long getTmdb() {
            return tmdb;
        }
    }
}
