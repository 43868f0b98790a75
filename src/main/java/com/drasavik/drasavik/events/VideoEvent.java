/*
 * Event carrying a single video string. Its type is always VIDEO, set by its only constructor, and
 * the string is kept as passed.
 */
package com.drasavik.drasavik.events;

public class VideoEvent extends Event {

    private final String video;

    public VideoEvent(String video) {
        super(VideoEventType.VIDEO);
        this.video = video;
    }

    public String getVideo() {
        return video;
    }

    // -------------------------------------------

    public enum VideoEventType {
        VIDEO
    }
}
