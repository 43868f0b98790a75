package com.drasavik.drasavik.model;

import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Serie;

/**
 * One row of the list of series to watch: the series, its oldest aired unwatched episode and the
 * number of such episodes.
 */
public class WatchSerie {

    private Serie serie;
    private Episode episode;
    private Integer count;


    public Serie getSerie() {
        return serie;
    }

    public void setSerie(Serie serie) {
        this.serie = serie;
    }

    /**
     * Null when count is 0.
     */
    public Episode getEpisode() {
        return episode;
    }

    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

}
