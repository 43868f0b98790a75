/*
 * Plain mutable holder for one cast member of a series, made of getter and setter pairs with no
 * logic. Every field is a boxed type or String, so any of them is null until set.
 */
package com.drasavik.drasavik.model.db;

/**
 * One row of the actor table (ActorDAO).
 */
public class Actor {

    /**
     * Row key, kept apart from actorId and tmdbId, which hold the TMDB identifiers.
     */
    private Long id;
    private String actorId;
    private String imagePath;
    private String name;
    private String role;
    /**
     * Position in the cast list. It is boxed, so a row without one leaves it null, and unboxing
     * that null throws.
     */
    private Integer sortOrder;
    private Integer tmdbId;
    /**
     * Id of the series this cast entry belongs to.
     */
    private Long serieId;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The TMDB credit id.
     */
    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    /**
     * A relative TMDB path.
     */
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The TMDB person id.
     */
    public Integer getTmdbId() {
        return tmdbId;
    }

    public void setTmdbId(Integer tmdbId) {
        this.tmdbId = tmdbId;
    }

    public Long getSerieId() {
        return serieId;
    }

    public void setSerieId(Long serieId) {
        this.serieId = serieId;
    }

}
