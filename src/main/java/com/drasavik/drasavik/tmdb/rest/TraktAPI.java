/*
 * Retrofit interface for two show rankings; each fixes its page size in the path (6 anticipated,
 * 10 trending) and takes only the page number.
 */
package com.drasavik.drasavik.tmdb.rest;

import com.drasavik.drasavik.tmdb.models.TrendingResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TraktAPI {

    @GET("shows/anticipated?limit=6")
    Call<List<TrendingResponse>> getAnticipated(@Query("page") int page);

    @GET("shows/trending?limit=10")
    Call<List<TrendingResponse>> getTrends(@Query("page") int page);
}
