/*
 * Converts TMDB response objects into the app's database models: series, actors, banners, genres,
 * seasons and episodes. Each get method creates a fresh model object and passes it to the matching
 * copy method. Because copy overwrites fields on an existing object, creating a new row and
 * updating a stored one share the same mapping. Context is needed where Tools builds text such as
 * the day of week or an episode's full name, and TmdbConfig where image paths are built from the
 * configured sizes.
 */
package com.drasavik.drasavik.tmdb;

import android.content.Context;

import com.drasavik.drasavik.Tools;
import com.drasavik.drasavik.model.db.Actor;
import com.drasavik.drasavik.model.db.Banner;
import com.drasavik.drasavik.model.db.Episode;
import com.drasavik.drasavik.model.db.Genre;
import com.drasavik.drasavik.model.db.Season;
import com.drasavik.drasavik.model.db.Serie;
import com.drasavik.drasavik.model.db.TmdbConfig;
import com.drasavik.drasavik.tmdb.models.GenreResponse;
import com.drasavik.drasavik.tmdb.models.SeasonResponse;
import com.drasavik.drasavik.tmdb.models.TmdbImage;
import com.drasavik.drasavik.tmdb.models.TmdbSerie;

import java.util.Date;
import java.util.List;

public class TmdbTransform {
    public static Serie get(Context context, TmdbSerie tmdbSerie) {
        Serie res = new Serie();
        TmdbTransform.copy(context, res, tmdbSerie);

        return res;
    }

    /**
     * A null target or source makes this a no-op; otherwise external_ids must be non-null, since
     * it is read without a check.
     */
    public static void copy(Context context, Serie serie, TmdbSerie tmdbSerie) {
        if (serie != null && tmdbSerie != null) {
            serie.setId(tmdbSerie.getId());
            serie.setName(tmdbSerie.getName());
            serie.setDisplayName(tmdbSerie.getName());
            serie.setOriginalName(tmdbSerie.getOriginal_name());
            // The airing day comes from the last air date, not the first.
            serie.setAirsDayOfWeek(Tools.getDayOfWeek(context, tmdbSerie.getLast_air_date()));
            serie.setDefaultFanart(tmdbSerie.getBackdrop_path());
            serie.setDefaultPoster(tmdbSerie.getPoster_path());
            serie.setFirstAired(tmdbSerie.getFirst_air_date());
            serie.setImdbid(tmdbSerie.getExternal_ids().getImdb_id());
            // The TVDB id is stored as a string and left unchanged when TMDB gives none.
            if (tmdbSerie.getExternal_ids().getTvdb_id() != null) {
                serie.setTvdbId(tmdbSerie.getExternal_ids().getTvdb_id().toString());
            }
            // SyncAdapter compares this timestamp with the last sync date to decide whether the
            // series needs another refresh.
            serie.setLastUpdate(new Date());
            // Only the first language, network and run time are kept; a null or empty list leaves
            // the earlier value in place.
            if (tmdbSerie.getLanguages() != null && tmdbSerie.getLanguages().size() > 0) {
                serie.setLanguage(tmdbSerie.getLanguages().get(0));
            }
            if (tmdbSerie.getNetworks() != null && tmdbSerie.getNetworks().size() > 0) {
                serie.setNetwork(tmdbSerie.getNetworks().get(0).getName());
            }
            serie.setOverview(tmdbSerie.getOverview());
            serie.setRating(tmdbSerie.getVote_average());
            serie.setRatingCount(tmdbSerie.getVote_count());
            serie.setNbSeasons(tmdbSerie.getNumber_of_seasons());
            serie.setNbEpisodes(tmdbSerie.getNumber_of_episodes());

            if (tmdbSerie.getEpisode_run_time() != null && tmdbSerie.getEpisode_run_time().size() > 0) {
                serie.setRuntime(tmdbSerie.getEpisode_run_time().get(0));
            }

            serie.setStatus(tmdbSerie.getStatus());
            // Genres are flattened into one comma-separated string, and getGenre needs a non-null
            // list.
            serie.setGenres(getGenre(tmdbSerie.getGenres()));
        }
    }

    public static Actor get(TmdbSerie.TmdbActor tmdbActor) {
        Actor res = new Actor();
        copyActor(res, tmdbActor);

        return res;
    }

    /**
     * actorId takes the credit id while tmdbId takes the person id.
     */
    public static void copyActor(Actor actor, TmdbSerie.TmdbActor tmdbActor) {
        actor.setActorId(tmdbActor.getCredit_id());
        actor.setImagePath(tmdbActor.getProfile_path());
        actor.setName(tmdbActor.getName());
        actor.setRole(tmdbActor.getCharacter());
        actor.setSortOrder(tmdbActor.getOrder());
        actor.setTmdbId(tmdbActor.getId());
    }

    public static Banner get(TmdbImage image, String type, TmdbConfig config) {
        Banner banner = new Banner();
        TmdbTransform.copyBanner(banner, image, type, config);

        return banner;
    }

    public static void copyBanner(Banner banner, TmdbImage image, String type, TmdbConfig config) {
        // Backdrop sizes are the default; only the exact type "poster" switches to poster sizes.
        String[] qualities = config.getBackdropSizes();

        if ("poster".equals(type)) {
            qualities = config.getPosterSizes();
        }

        banner.setPath(image.getFile_path());
        // The three stored paths differ only in the index passed to Tools.getTmdbPath: -1 for the
        // banner, -2 for the thumbnail and -3 for the vignette.
        banner.setBannerPath(Tools.getTmdbPath(config, qualities, -1,image.getFile_path()));
        banner.setBannerType(type);
        banner.setBannerType2(type);
        banner.setRating(image.getVote_average());
        banner.setRatingCount(image.getVote_count());
        banner.setThumbnailPath(Tools.getTmdbPath(config, qualities, -2, image.getFile_path()));
        banner.setVignettePath(Tools.getTmdbPath(config, qualities, -3, image.getFile_path()));
        banner.setLanguage(image.getIso_639_1());
    }

    public static Genre get(GenreResponse.Genre tmdbGenre) {
        Genre genre = new Genre();
        genre.setId(tmdbGenre.getId());
        genre.setName(tmdbGenre.getName());

        return genre;
    }

    /**
     * Joins names with ", " and no trailing separator; for example, Drama and Crime give "Drama,
     * Crime", and an empty list gives an empty string.
     */
    public static String getGenre(List<GenreResponse.Genre> genres) {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        for (GenreResponse.Genre genre : genres) {
            if (!first) {
                res.append(", ");
            }

            res.append(genre.getName());

            first = false;
        }

        return res.toString();
    }

    public static Season get(Serie serie, TmdbSerie.TmdbSeason tmdbSeason) {
        Season s = new Season();
        copy(serie, s, tmdbSeason);

        return s;
    }

    public static void copy(Serie serie, Season season, TmdbSerie.TmdbSeason tmdbSeason) {
        season.setId(tmdbSeason.getId());
        // Status is reset to empty on every copy rather than taken from TMDB.
        season.setStatus("");
        season.setSeasonNumber(tmdbSeason.getSeason_number());
        season.setEpisodeCount(tmdbSeason.getEpisode_count());
        // The season is linked to its parent through the serie's id, so serie must already carry
        // its id.
        season.setSerieId(serie.getId());
        season.setPoster(tmdbSeason.getPoster_path());
    }

    public static Episode get(Context context, TmdbConfig config, SeasonResponse.EpisodeResponse episodeResponse) {
        Episode episode = new Episode();
        copy(context, config, episode, episodeResponse);

        return episode;
    }

    public static void copy(Context context, TmdbConfig config, Episode episode,
                            SeasonResponse.EpisodeResponse episodeResponse) {
        episode.setId(episodeResponse.getId());
        episode.setName(episodeResponse.getName());
        episode.setFullName(getEpisodeFullName(context, episodeResponse));
        episode.setFirstAired(episodeResponse.getAir_date());
        episode.setImage(Tools.getStillPath(config, episodeResponse.getStill_path()));
        episode.setEpisodeNumber(episodeResponse.getEpisode_number());
        episode.setSeasonNumber(episodeResponse.getSeason_number());
        episode.setOverview(episodeResponse.getOverview());

        // When several crew members share a job, the last one in the list wins; any other job is
        // ignored.
        for (SeasonResponse.PersonResponse personResponse : episodeResponse.getCrew()) {
            if ("Director".equals(personResponse.getJob())) {
                episode.setDirector(personResponse.getName());
            } else if ("Writer".equals(personResponse.getJob())) {
                episode.setWriter(personResponse.getName());
            }
        }

        // Each guest name is followed by ", " and the last two characters are cut off; for
        // example, A and B build "A, B, " and then "A, B", while no guests leave gs empty.
        StringBuilder guestStars = new StringBuilder();

        for (SeasonResponse.GuestResponse guestResponse : episodeResponse.getGuest_stars()) {
            guestStars.append(guestResponse.getName()).append(", ");
        }

        String gs = "";
        if (guestStars.length() > 2) {
            gs = guestStars.substring(0, guestStars.length() - 2);
        }

        episode.setGuestStars(gs);

        episode.setRating(episodeResponse.getVote_average());
        episode.setRatingCount(episodeResponse.getVote_count());
    }

    /**
     * Formats the name from the season and episode numbers through Tools.getEpisodeFullName.
     */
    private static String getEpisodeFullName(Context context, SeasonResponse.EpisodeResponse episodeResponse) {
        return Tools.getEpisodeFullName(context,
                episodeResponse.getSeason_number(), episodeResponse.getEpisode_number());
    }


}
