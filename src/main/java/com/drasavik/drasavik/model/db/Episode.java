/*
 * Mutable holder for one episode row. It carries what is shown about the episode, its place in its
 * season and series, and the user's viewing state. There is no logic: each getter returns its
 * field and each setter overwrites it without checks. Reference fields start null, while
 * epImgFlag, watched and notified are primitives and start false.
 */
package com.drasavik.drasavik.model.db;

import java.util.Date;

/**
 * One row of the episode table (EpisodeDAO).
 */
public class Episode {

    /**
     * Holds the TMDB episode id, so it is set from the remote data rather than generated locally.
     */
    private Long id;
    private String name;
    private String fullName;
    /**
     * The getter hands out the stored Date itself rather than a copy, so changing the returned
     * object changes this episode.
     */
    private Date firstAired;
    private String image;
    /**
     * Boxed, so it is null until set, and unboxing it for arithmetic or comparison throws on null.
     */
    private Integer episodeNumber;
    /**
     * Together with episodeNumber, this gives the episode's position within the series. It is null
     * until set.
     */
    private Integer seasonNumber;
    private String overview;
    private Integer absoluteNumber;
    private Double combinedEpisodeNumber;
    private Double combinedSeason;
    private String director;
    private boolean epImgFlag;
    private String guestStars;
    private String imdbId;
    private Double rating;
    private Integer ratingCount;
    private String writer;
    /**
     * Kept independently of watchDate: setting one never changes the other, so callers must update
     * both.
     */
    private boolean watched;
    /**
     * Primitive, so a new Episode counts as not notified until setNotified(true) is called.
     */
    private boolean notified;
    /**
     * Id of the season row this episode belongs to. serieId links the episode directly to its
     * series as well.
     */
    private Long seasonId;
    private Long serieId;
    /**
     * Like firstAired, this is stored and returned by reference. It stays null until set.
     */
    private Date watchDate;


    /**
     * The TMDB episode id.
     */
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

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Null while the episode is announced without a date.
     */
    public Date getFirstAired() {
        return firstAired;
    }

    public void setFirstAired(Date firstAired) {
        this.firstAired = firstAired;
    }

    /**
     * An absolute URL.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(Integer episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public Integer getAbsoluteNumber() {
        return absoluteNumber;
    }

    public void setAbsoluteNumber(Integer absoluteNumber) {
        this.absoluteNumber = absoluteNumber;
    }

    public Double getCombinedEpisodeNumber() {
        return combinedEpisodeNumber;
    }

    public void setCombinedEpisodeNumber(Double combinedEpisodeNumber) {
        this.combinedEpisodeNumber = combinedEpisodeNumber;
    }

    public Double getCombinedSeason() {
        return combinedSeason;
    }

    public void setCombinedSeason(Double combinedSeason) {
        this.combinedSeason = combinedSeason;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public boolean isEpImgFlag() {
        return epImgFlag;
    }

    public void setEpImgFlag(boolean epImgFlag) {
        this.epImgFlag = epImgFlag;
    }

    /**
     * Names joined with ", ".
     */
    public String getGuestStars() {
        return guestStars;
    }

    public void setGuestStars(String guestStars) {
        this.guestStars = guestStars;
    }

    public String getImdbId() {
        return imdbId;
    }

    public void setImdbId(String imdbId) {
        this.imdbId = imdbId;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public Integer getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(Integer ratingCount) {
        this.ratingCount = ratingCount;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public Long getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(Long seasonId) {
        this.seasonId = seasonId;
    }

    public Long getSerieId() {
        return serieId;
    }

    public void setSerieId(Long serieId) {
        this.serieId = serieId;
    }

    public Date getWatchDate() {
        return watchDate;
    }

    public void setWatchDate(Date watchDate) {
        this.watchDate = watchDate;
    }

}
