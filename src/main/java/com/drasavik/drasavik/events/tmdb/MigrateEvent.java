/*
 * Progress event for a series migration. The public constructor reports one series by name
 * together with a count and is tagged MIGRATE_SERIE. finish() and error() build events with no
 * payload, a null name and a count of zero, so receivers should check getType before reading the
 * fields.
 */
package com.drasavik.drasavik.events.tmdb;

import com.drasavik.drasavik.events.Event;

public class MigrateEvent extends Event {

    private final String serieName;
    private final int count;

    /**
     * Private so that events without a payload can only be built through finish and error.
     */
    private MigrateEvent(MigrateEventType type) {
        super(type);
        this.serieName = null;
        this.count = 0;
    }

    public MigrateEvent(String serieName, int count) {
        super(MigrateEventType.MIGRATE_SERIE);
        this.serieName = serieName;
        this.count = count;
    }

    public static MigrateEvent finish() {
        return new MigrateEvent(MigrateEventType.MIGRATE_FINISH);
    }

    public static MigrateEvent error() {
        return new MigrateEvent(MigrateEventType.MIGRATE_ERROR);
    }

    public String getSerieName() {
        return serieName;
    }

    public int getCount() {
        return count;
    }

    // -------------------------------------------

    public enum MigrateEventType {
        MIGRATE_SERIE, MIGRATE_FINISH, MIGRATE_ERROR
    }

}
