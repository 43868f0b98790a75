/*
 * Plain bean holding the locally stored image settings: the two base URLs plus one array of size
 * names per image kind. Each setter keeps the array it is given, and each getter hands back that
 * same array. Changing an element through either side therefore changes this object too.
 */
package com.drasavik.drasavik.model.db;

/**
 * The TMDB image configuration (TmdbConfigDAO). Image URLs are baseUrl + size + path.
 */
public class TmdbConfig {

    /**
     * Null until set. It is a Long rather than a long, so an unset id can be told apart from zero.
     */
    private Long id;
    private String baseUrl;
    private String secureBaseUrl;
    /**
     * Each of the five size arrays is null until its setter is called, so callers must check for
     * null before reading an element.
     */
    private String[] backdropSizes;
    private String[] logoSizes;
    private String[] posterSizes;
    private String[] stillSizes;
    private String[] profileSizes;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getSecureBaseUrl() {
        return secureBaseUrl;
    }

    public void setSecureBaseUrl(String secureBaseUrl) {
        this.secureBaseUrl = secureBaseUrl;
    }

    /**
     * Size names from the smallest to the largest, such as "w300" or "original".
     */
    public String[] getBackdropSizes() {
        return backdropSizes;
    }

    public void setBackdropSizes(String[] backdropSizes) {
        this.backdropSizes = backdropSizes;
    }

    public String[] getLogoSizes() {
        return logoSizes;
    }

    public void setLogoSizes(String[] logoSizes) {
        this.logoSizes = logoSizes;
    }

    public String[] getPosterSizes() {
        return posterSizes;
    }

    public void setPosterSizes(String[] posterSizes) {
        this.posterSizes = posterSizes;
    }

    public String[] getStillSizes() {
        return stillSizes;
    }

    public void setStillSizes(String[] stillSizes) {
        this.stillSizes = stillSizes;
    }

    public String[] getProfileSizes() {
        return profileSizes;
    }

    public void setProfileSizes(String[] profileSizes) {
        this.profileSizes = profileSizes;
    }

}
