/*
 * Event with no payload, tagged CONFIG or GENRE by the caller.
 */
package com.drasavik.drasavik.events.tmdb;

import com.drasavik.drasavik.events.Event;

public class ConfigEvent extends Event {

    public ConfigEvent(ConfigEventType type) {
        super(type);
    }

    public enum ConfigEventType {
        CONFIG, GENRE
    }

}
