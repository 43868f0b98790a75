/*
 * Gson target for one season: a list of episodes, each with its numbers, air date, still image
 * path, rating and credited people. The fields are read-only and filled by JSON name. Keys missing
 * from the JSON leave their fields null.
 */
package com.drasavik.drasavik.tmdb.models;

import java.util.Date;
import java.util.List;

/**
 * TMDB tv/{id}/season/{n}: the episodes of one season.
 */
public class SeasonResponse {
    private List<EpisodeResponse> episodes;

    public List<EpisodeResponse> getEpisodes() {
        return episodes;
    }

    public static class EpisodeResponse {
        private Long id;
        private String name;
        private String overview;
        /**
         * Parsed as yyyy-MM-dd by RetrofitBuilder's Gson; an episode without a date keeps null.
         */
        private Date air_date;
        private String still_path;
        /**
         * Boxed Integers are null when absent, so comparing or unboxing them needs a null check
         * first.
         */
        private Integer episode_number;
        private Integer season_number;
        /**
         * crew entries keep the job with each name, while guest_stars entries keep only the name.
         * Either list is null if it is absent from the JSON.
         */
        private List<PersonResponse> crew;
        private List<GuestResponse> guest_stars;
        private Double vote_average;
        private Integer vote_count;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getOverview() {
            return overview;
        }

        public Date getAir_date() {
            return air_date;
        }

        public String getStill_path() {
            return still_path;
        }

        public Integer getEpisode_number() {
            return episode_number;
        }

        public Integer getSeason_number() {
            return season_number;
        }

        public List<PersonResponse> getCrew() {
            return crew;
        }

        public List<GuestResponse> getGuest_stars() {
            return guest_stars;
        }

        public Double getVote_average() {
            return vote_average;
        }

        public Integer getVote_count() {
            return vote_count;
        }
    }

    /**
     * A crew member of an episode; job is e.g. "Director" or "Writer".
     */
    public static class PersonResponse {
        private String job;
        private String name;

        public String getJob() {
            return job;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Only the guest's name is mapped; Gson skips the other keys of each entry.
     */
    public static class GuestResponse {
        private String name;

        public String getName() {
            return name;
        }
    }
}
