/*
 * Event about one series, identified by its id and tagged with what happened: updated, sync begun,
 * error or deleted.
 */
package com.drasavik.drasavik.events;

public class SerieEvent extends Event{

    private final Long serieId;

    public SerieEvent(SerieEventType type, Long serieId) {
        super(type);
        this.serieId = serieId;
    }

    public Long getSerieId() {
        return serieId;
    }

    // -------------------------------------------

    public enum SerieEventType {
        UPDATED, BEGIN_SYNCHRO, ERROR, DELETED
    }

}
