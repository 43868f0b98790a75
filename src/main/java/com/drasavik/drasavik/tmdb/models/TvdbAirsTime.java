package com.drasavik.drasavik.tmdb.models;

/**
 * TVDB series/{id}/filter?keys=airsTime. airsTime is free text such as "9:00 PM".
 */
public class TvdbAirsTime {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String airsTime;

        public String getAirsTime() {
            return airsTime;
        }
    }
}
