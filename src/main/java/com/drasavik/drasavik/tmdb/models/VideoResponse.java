/*
 * Gson target for a serie's video list. Each entry keeps only its key, site and type; the list or
 * any field is null when its JSON key is absent.
 */
package com.drasavik.drasavik.tmdb.models;

import java.util.List;

/**
 * TMDB tv/{id}/videos.
 */
public class VideoResponse {
    private List<VideoResult> results;

    public List<VideoResult> getResults() {
        return results;
    }

    public static class VideoResult {
        private String key;
        private String site;
        private String type;

        public String getKey() {
            return key;
        }

        public String getSite() {
            return site;
        }

        public String getType() {
            return type;
        }
    }
}
