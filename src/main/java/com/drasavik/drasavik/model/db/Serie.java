/*
 * Mutable holder for one followed series: its metadata, artwork paths, airing schedule and counts,
 * plus per-series flags for syncing, archiving, updating, errors and alert timing. There is no
 * logic, so each getter returns its field and each setter overwrites it without checks. Two alert
 * fields start at 0, the other boxed fields and Strings start null, and the booleans start false.
 */
package com.drasavik.drasavik.model.db;

import java.util.Date;

/**
 * A followed series, one row of the serie table (SerieDAO).
 */
public class Serie {

    /**
     * Holds the TMDB tv id, so two Serie objects with equal ids describe the same series.
     */
    private Long id;
    /**
     * Kept as text, unlike the numeric id, and set separately from it.
     */
    private String tvdbId;
    private String displayName;
    private String name;
    private String originalName;
    /**
     * Primitive flag, false on a new Serie until a setter raises it.
     */
    private boolean synchronizing;
    /**
     * Stored and returned by reference, so changing the returned Date changes this series.
     */
    private Date lastUpdate;
    private String overview;
    private String language;
    private String defaultFanart;
    private String defaultPoster;
    private String airsDayOfWeek;
    /**
     * Only the time of day is read, so any date part set here carries no meaning.
     */
    private Date airsTime;
    /**
     * A separate field from nbEpisodes. Setting either one leaves the other unchanged.
     */
    private Integer episodeCount;
    private Date firstAired;
    private String genres;
    private String imdbid;
    private String network;
    private Double rating;
    private Integer ratingCount;
    private Integer runtime;
    private String status;
    /**
     * Set independently of the season rows; nothing here counts them.
     */
    private Integer nbSeasons;
    private Integer nbEpisodes;
    /**
     * Primitive, so a newly built series is not archived until setArchive(true) is called.
     */
    private boolean archive;
    private boolean askForPrevious;
    /**
     * For example, -3600000 moves the alert one hour earlier, since 60 × 60 × 1000 ms is one hour,
     * and 0 keeps it unchanged.
     */
    private Integer notificationOffset = 0;
    /**
     * Primitive flag, false by default. It is separate from inError and synchronizing, and none of
     * the three setters touches the others.
     */
    private boolean needUpdate;
    /**
     * Null when the series has no trailer key, because no default is set.
     */
    private String video;
    /**
     * Primitive, so false on a new Serie until setInError(true) is called.
     */
    private boolean inError;
    /**
     * For example, an alert at 20:30 is stored as 20 × 60 + 30 = 1230, while the default 0 falls
     * back to the airs time.
     */
    private Integer notificationTime = 0;


    /**
     * The TMDB tv id, also the last segment of the series content URI.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTvdbId() {
        return tvdbId;
    }

    public void setTvdbId(String tvdbId) {
        this.tvdbId = tvdbId;
    }

    /**
     * Starts equal to name; this is the name sent to Firebase and shown by the widget.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public boolean isSynchronizing() {
        return synchronizing;
    }

    public void setSynchronizing(boolean synchronizing) {
        this.synchronizing = synchronizing;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * A relative TMDB path, or an absolute URL when copied from a search result.
     */
    public String getDefaultFanart() {
        return defaultFanart;
    }

    public void setDefaultFanart(String defaultFanart) {
        this.defaultFanart = defaultFanart;
    }

    /**
     * A relative TMDB path, or an absolute URL when copied from a search result.
     */
    public String getDefaultPoster() {
        return defaultPoster;
    }

    public void setDefaultPoster(String defaultPoster) {
        this.defaultPoster = defaultPoster;
    }

    /**
     * A localised day name.
     */
    public String getAirsDayOfWeek() {
        return airsDayOfWeek;
    }

    public void setAirsDayOfWeek(String airsDayOfWeek) {
        this.airsDayOfWeek = airsDayOfWeek;
    }

    /**
     * Only the hour and the minute are meaningful.
     */
    public Date getAirsTime() {
        return airsTime;
    }

    public void setAirsTime(Date airsTime) {
        this.airsTime = airsTime;
    }

    public Integer getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(Integer episodeCount) {
        this.episodeCount = episodeCount;
    }

    public Date getFirstAired() {
        return firstAired;
    }

    public void setFirstAired(Date firstAired) {
        this.firstAired = firstAired;
    }

    /**
     * Genre names joined with ", ".
     */
    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public String getImdbid() {
        return imdbid;
    }

    public void setImdbid(String imdbid) {
        this.imdbid = imdbid;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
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

    public Integer getRuntime() {
        return runtime;
    }

    public void setRuntime(Integer runtime) {
        this.runtime = runtime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getNbSeasons() {
        return nbSeasons;
    }

    public void setNbSeasons(Integer nbSeasons) {
        this.nbSeasons = nbSeasons;
    }

    public Integer getNbEpisodes() {
        return nbEpisodes;
    }

    public void setNbEpisodes(Integer nbEpisodes) {
        this.nbEpisodes = nbEpisodes;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isAskForPrevious() {
        return askForPrevious;
    }

    public void setAskForPrevious(boolean askForPrevious) {
        this.askForPrevious = askForPrevious;
    }

    /**
     * Milliseconds added to the alert time, possibly negative. Starts at 0: the DAO stores
     * the field as it is and NotificationUtils unboxes it.
     */
    public Integer getNotificationOffset() {
        return notificationOffset;
    }

    public void setNotificationOffset(Integer notificationOffset) {
        this.notificationOffset = notificationOffset;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    /**
     * A YouTube video key.
     */
    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    /**
     * Minutes since midnight. 0 means the airs time, or 19:00 when there is none.
     */
    public Integer getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(Integer notificationTime) {
        this.notificationTime = notificationTime;
    }

}
