/*
 * Gson target for the configuration answer: images holds the base URLs and one list of size names
 * per image kind. The fields have no setters; Gson fills them by field name, which is why they
 * keep the JSON's underscore names.
 */
package com.drasavik.drasavik.tmdb.models;

import java.util.List;

/**
 * TMDB configuration: where the images are served and in which sizes. An image URL is
 * base_url + size + file path.
 */
public class ConfigResponse {
    private Images images;

    public Images getImages() {
        return images;
    }

    public static class Images {
        /**
         * Any key missing from the JSON leaves its field null, so each getter here can return
         * null.
         */
        private String base_url;
        private String secure_base_url;
        private List<String> backdrop_sizes;
        private List<String> logo_sizes;
        private List<String> poster_sizes;
        private List<String> still_sizes;
        private List<String> profile_sizes;

        public String getBase_url() {
            return base_url;
        }

        public String getSecure_base_url() {
            return secure_base_url;
        }

        public List<String> getBackdrop_sizes() {
            return backdrop_sizes;
        }

        public List<String> getLogo_sizes() {
            return logo_sizes;
        }

        public List<String> getPoster_sizes() {
            return poster_sizes;
        }

        public List<String> getStill_sizes() {
            return still_sizes;
        }

        public List<String> getProfile_sizes() {
            return profile_sizes;
        }
    }
}
