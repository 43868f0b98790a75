/*
 * Base event holding one enum tag, set once, which tells receivers the event's kind.
 */
package com.drasavik.drasavik.events;

public class Event {

    private final Enum type;

    public Event(Enum type) {
        this.type = type;
    }

    public Enum getType() {
        return type;
    }
}
