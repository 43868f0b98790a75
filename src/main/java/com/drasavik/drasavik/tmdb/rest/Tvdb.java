/*
 * Retrofit interface for a token flow: login posts credentials in the body and returns a token,
 * and getAirsTime takes a token as its Authorization header and filters the series to the airsTime
 * key.
 */
package com.drasavik.drasavik.tmdb.rest;

import com.drasavik.drasavik.tmdb.models.TvdbAirsTime;
import com.drasavik.drasavik.tmdb.models.TvdbLoginRequest;
import com.drasavik.drasavik.tmdb.models.TvdbToken;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Tvdb {

    @POST("login")
    Call<TvdbToken> login(@Body TvdbLoginRequest login);

    @GET("refresh_token")
    Call<TvdbToken> refreshToken();

    @GET("series/{serieId}/filter?keys=airsTime")
    Call<TvdbAirsTime> getAirsTime(@Path("serieId") String serieId, @Header("Authorization") String token);
}
