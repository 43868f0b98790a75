/*
 * Event delivering a list of watch series, always tagged WATCH_SERIE_LOADED. The list reference is
 * stored as passed, and getWatchSeries returns that same reference.
 */
package com.drasavik.drasavik.events;

import com.drasavik.drasavik.model.WatchSerie;

import java.util.List;

public class WatchSerieEvent extends Event {

    private final List<WatchSerie> watchSeries;

    public WatchSerieEvent(List<WatchSerie> watchSeries) {
        super(WatchSerieEventType.WATCH_SERIE_LOADED);
        this.watchSeries = watchSeries;
    }

    public List<WatchSerie> getWatchSeries() {
        return watchSeries;
    }

    // -------------------------------------------

    public enum WatchSerieEventType {
        WATCH_SERIE_LOADED
    }

}
