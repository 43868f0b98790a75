/*
 * Gson target for one serie: names, dates, image paths, ratings, genres, networks, seasons and
 * counts. Three nested groups (external ids, images and cast) are present only with the full
 * request. Every field is read-only and filled by its JSON name, and any key the JSON leaves out
 * stays null, including the boxed numbers. ExternalIds, Images and Credits hang off the serie;
 * TmdbActor is an entry of Credits, and TmdbSeason is an entry of seasons.
 */
package com.drasavik.drasavik.tmdb.models;

import java.util.Date;
import java.util.List;

/**
 * TMDB tv/{id}. external_ids, images and credits come only with the full request
 * (append_to_response); the small request leaves them null.
 */
public class TmdbSerie {
    private Long id;
    private String name;
    private String original_name;
    private String overview;
    /**
     * Both dates are parsed from yyyy-MM-dd by RetrofitBuilder's Gson; a null or missing date
     * stays null.
     */
    private Date first_air_date;
    private Date last_air_date;
    private String backdrop_path;
    private String poster_path;
    private String original_language;
    private List<String> origin_country;
    private Double popularity;
    private Double vote_average;
    private Integer vote_count;
    /**
     * Reuses GenreResponse.Genre, so entries are the same id and name pair as the genre list.
     */
    private List<GenreResponse.Genre> genres;
    private List<String> languages;
    private List<TmdbNetwork> networks;
    /**
     * A list rather than a single value, so it can hold several run times or none.
     */
    private List<Integer> episode_run_time;
    private String status;
    private ExternalIds external_ids;
    private Images images;
    private Credits credits;
    private List<TmdbSeason> seasons;
    /**
     * Stored as separate fields, not computed from seasons.
     */
    private Integer number_of_seasons;
    private Integer number_of_episodes;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getNumber_of_seasons() {
        return number_of_seasons;
    }

    public Integer getNumber_of_episodes() {
        return number_of_episodes;
    }

    public String getOriginal_name() {
        return original_name;
    }

    public String getOverview() {
        return overview;
    }

    public Date getFirst_air_date() {
        return first_air_date;
    }

    public Date getLast_air_date() {
        return last_air_date;
    }

    public String getBackdrop_path() {
        return backdrop_path;
    }

    public String getPoster_path() {
        return poster_path;
    }

    public String getOriginal_language() {
        return original_language;
    }

    public List<String> getOrigin_country() {
        return origin_country;
    }

    public Double getPopularity() {
        return popularity;
    }

    public Double getVote_average() {
        return vote_average;
    }

    public Integer getVote_count() {
        return vote_count;
    }

    public List<GenreResponse.Genre> getGenres() {
        return genres;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public List<TmdbNetwork> getNetworks() {
        return networks;
    }

    public List<Integer> getEpisode_run_time() {
        return episode_run_time;
    }

    public String getStatus() {
        return status;
    }

    public ExternalIds getExternal_ids() {
        return external_ids;
    }

    public Images getImages() {
        return images;
    }

    public Credits getCredits() {
        return credits;
    }

    public List<TmdbSeason> getSeasons() {
        return seasons;
    }

    public static class ExternalIds {
        /**
         * imdb_id is text while tvdb_id is a Long; both are null when their key is absent.
         */
        private String imdb_id;
        private Long tvdb_id;

        public String getImdb_id() {
            return imdb_id;
        }

        public Long getTvdb_id() {
            return tvdb_id;
        }
    }

    /**
     * Not the same type as ConfigResponse.Images despite the name: this one holds image entries,
     * that one holds size lists.
     */
    public static class Images {
        private List<TmdbImage> backdrops;
        private List<TmdbImage> posters;

        public List<TmdbImage> getBackdrops() {
            return backdrops;
        }

        public List<TmdbImage> getPosters() {
            return posters;
        }
    }

    public static class Credits {
        private List<TmdbActor> cast;

        public List<TmdbActor> getCast() {
            return cast;
        }
    }

    /**
     * A cast member. credit_id identifies the role in this serie, id the person.
     */
    public static class TmdbActor {
        private String credit_id;
        /**
         * Unlike the other ids here, this is a boxed Integer, so it needs converting wherever a
         * Long id is expected.
         */
        private Integer id;
        private String name;
        private String character;
        /**
         * Boxed, and null when absent, so sorting the cast by it needs a null check.
         */
        private Integer order;
        private String profile_path;

        public String getCredit_id() {
            return credit_id;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCharacter() {
            return character;
        }

        public Integer getOrder() {
            return order;
        }

        public String getProfile_path() {
            return profile_path;
        }
    }

    /**
     * A season as listed in the serie; its episodes come from tv/{id}/season/{n}.
     */
    public static class TmdbSeason {
        private Long id;
        private Integer season_number;
        private Integer episode_count;
        /**
         * Each season can have its own poster path, which is null when absent.
         */
        private String poster_path;

        public Long getId() {
            return id;
        }

        public Integer getSeason_number() {
            return season_number;
        }

        public Integer getEpisode_count() {
            return episode_count;
        }

        public String getPoster_path() {
            return poster_path;
        }
    }
}
