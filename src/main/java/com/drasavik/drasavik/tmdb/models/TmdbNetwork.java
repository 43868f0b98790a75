package com.drasavik.drasavik.tmdb.models;

/**
 * A TV network: an element of a serie's networks and of the bundled network list.
 */
public class TmdbNetwork {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
