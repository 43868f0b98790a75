/*
 * Declares the TV-show endpoints as a Retrofit interface. Each method maps to a GET path relative
 * to the base URL of the Retrofit instance that builds it, and returns a Call that does nothing
 * until the caller executes or enqueues it. Paged listings share SearchResponse, while series,
 * seasons, videos, genres, configuration and changes each have their own model.
 */
package com.drasavik.drasavik.tmdb.rest;

import com.drasavik.drasavik.tmdb.models.ActorResponse;
import com.drasavik.drasavik.tmdb.models.ConfigResponse;
import com.drasavik.drasavik.tmdb.models.FindResponse;
import com.drasavik.drasavik.tmdb.models.GenreResponse;
import com.drasavik.drasavik.tmdb.models.SearchResponse;
import com.drasavik.drasavik.tmdb.models.SeasonResponse;
import com.drasavik.drasavik.tmdb.models.TmdbChange;
import com.drasavik.drasavik.tmdb.models.TmdbSerie;
import com.drasavik.drasavik.tmdb.models.VideoResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TmdbApi {
    @GET("genre/tv/list")
    Call<GenreResponse> getGenreList();

    @GET("tv/popular")
    Call<SearchResponse> popular(@Query("page") int page);

    /**
     * Requests the top_rated list.
     */
    @GET("tv/top_rated")
    Call<SearchResponse> topRated(@Query("page") int page);

    @GET("tv/on_the_air")
    Call<SearchResponse> onTheAir(@Query("page") int page);

    @GET("configuration")
    Call<ConfigResponse> getConfig();

    @GET("search/tv")
    Call<SearchResponse> search(@Query("query") String query, @Query("page") int page);

    /**
     * Retrofit sends each element of a List query separately, so two genres send with_genres
     * twice, and a null argument drops that parameter. The fixed sort_by stays in the path.
     */
    @GET("discover/tv?sort_by=popularity.desc")
    Call<SearchResponse> discover(@Query("first_air_date.lte") String firstDate, @Query("first_air_date.gte") String lastDate,
                                  @Query("with_genres") List<Long> genre, @Query("with_networks") List<Long> networks, @Query("page") int page);

    /**
     * append_to_response folds images, credits and external ids into the one TmdbSerie response;
     * getSmallSerie below calls the same path without them.
     */
    @GET("tv/{serieId}?append_to_response=images,credits,external_ids&include_image_language=en")
    Call<TmdbSerie> getSerie(@Path("serieId") Long serieId);

    @GET("tv/{serieId}/videos")
    Call<VideoResponse> getSerieVideo(@Path("serieId") Long serieId);

    @GET("tv/{serieId}")
    Call<TmdbSerie> getSmallSerie(@Path("serieId") Long serieId);

    @GET("tv/{serieId}/similar?append_to_response=overview")
    Call<SearchResponse> similar(@Path("serieId") Long serieId, @Query("page") int page);

    @GET("person/{actorId}/tv_credits")
    Call<ActorResponse> getActorList(@Path("actorId") int actorId);

    /**
     * serieId is an id from another catalogue, placed in the path as a string; externalSource
     * names which catalogue it comes from.
     */
    @GET("find/{serieId}")
    Call<FindResponse> findByTvdb(@Path("serieId") String serieId, @Query("external_source") String externalSource);

    @GET("tv/{serieId}/season/{seasonNumber}")
    Call<SeasonResponse> getSeason(@Path("serieId") Long serieId, @Path("seasonNumber") Integer seasonNumber);

    @GET("tv/{serieId}/season/{season}/episode/{episode}/videos")
    Call<VideoResponse> getEpisodeVideo(@Path("serieId") Long serieId, @Path("season") Integer season, @Path("episode") Integer episode);

    @GET("tv/changes")
    Call<TmdbChange> getChanges(@Query("page") int page, @Query("startDate") String startDate);
}
