package com.drasavik.drasavik.model.db;

/**
 * One row of the genre table (GenreDAO).
 */
public class Genre {

    private Long id;
    private String name;


    /**
     * The TMDB genre id.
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

}
