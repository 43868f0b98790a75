/*
 * Mutable holder for one season of a series: its number, status, episode counts and poster, plus
 * the id of the series it belongs to. All fields are boxed types or String, so each starts null,
 * and the accessors only read or overwrite them.
 */
package com.drasavik.drasavik.model.db;

/**
 * One row of the season table (SeasonDAO).
 */
public class Season {

    /**
     * Holds the TMDB season id, not a locally generated key.
     */
    private Long id;
    private Integer seasonNumber;
    private String status;
    /**
     * episodeCount and episodeAirCount are stored independently, and nothing here keeps one at or
     * below the other.
     */
    private Integer episodeCount;
    private Integer episodeAirCount;
    private String poster;
    /**
     * Id of the owning series, matching the id of a Serie row.
     */
    private Long serieId;


    /**
     * The TMDB season id.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(Integer episodeCount) {
        this.episodeCount = episodeCount;
    }

    public Integer getEpisodeAirCount() {
        return episodeAirCount;
    }

    public void setEpisodeAirCount(Integer episodeAirCount) {
        this.episodeAirCount = episodeAirCount;
    }

    /**
     * A relative TMDB path.
     */
    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public Long getSerieId() {
        return serieId;
    }

    public void setSerieId(Long serieId) {
        this.serieId = serieId;
    }

}
