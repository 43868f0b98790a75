package com.drasavik.drasavik.tmdb.models;

/**
 * A backdrop or a poster of a serie (TMDB images).
 */
public class TmdbImage {
    private String file_path;
    private Double vote_average;
    private Integer vote_count;
    private String iso_639_1;

    public String getFile_path() {
        return file_path;
    }

    public Double getVote_average() {
        return vote_average;
    }

    public Integer getVote_count() {
        return vote_count;
    }

    public String getIso_639_1() {
        return iso_639_1;
    }
}
