package com.drasavik.drasavik.model.db;

import java.io.Serializable;

/**
 * One row of the banner table (BannerDAO). Serializable because it travels in a Bundle.
 */
public class Banner implements Serializable {

    private Long bannerId;
    private String path;
    private String bannerPath;
    private String bannerType;
    private String bannerType2;
    private Double rating;
    private Integer ratingCount;
    private String thumbnailPath;
    private String vignettePath;
    private String language;
    private Long serieId;

    private static final long serialVersionUID = 4810537394612273904L;


    /**
     * 0 marks the entry made from the series' default fanart.
     */
    public Long getBannerId() {
        return bannerId;
    }

    public void setBannerId(Long bannerId) {
        this.bannerId = bannerId;
    }

    /**
     * The relative TMDB file path.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * An absolute URL at the largest size; thumbnailPath and vignettePath use the second and third
     * sizes from the end.
     */
    public String getBannerPath() {
        return bannerPath;
    }

    public void setBannerPath(String bannerPath) {
        this.bannerPath = bannerPath;
    }

    /**
     * "backdrop" or "poster".
     */
    public String getBannerType() {
        return bannerType;
    }

    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }

    public String getBannerType2() {
        return bannerType2;
    }

    public void setBannerType2(String bannerType2) {
        this.bannerType2 = bannerType2;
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

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getVignettePath() {
        return vignettePath;
    }

    public void setVignettePath(String vignettePath) {
        this.vignettePath = vignettePath;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Long getSerieId() {
        return serieId;
    }

    public void setSerieId(Long serieId) {
        this.serieId = serieId;
    }

}
