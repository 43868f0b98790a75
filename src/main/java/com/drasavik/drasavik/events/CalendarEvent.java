/*
 * Event carrying a list of calendar items as given. Its type is always COMMING, set by the only
 * constructor.
 */
package com.drasavik.drasavik.events;

import com.drasavik.drasavik.model.CalendarItem;

import java.util.List;

public class CalendarEvent extends Event {

    private final List<CalendarItem> items;

    public CalendarEvent(List<CalendarItem> items) {
        super(CalendarEventType.COMMING);
        this.items = items;
    }

    public List<CalendarItem> getItems() {
        return items;
    }

    // -------------------------------------------

    public enum CalendarEventType {
        COMMING
    }
}
