package com.drasavik.drasavik.tmdb.services;

import android.content.Context;

import com.drasavik.drasavik.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of TMDB, Trakt and TVDB. Their base URLs and keys are the settings
 * of res/values/settings.xml. Every client maps JSON with Gson, dates being yyyy-MM-dd strings.
 */
public class RetrofitBuilder {

    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    /**
     * The clients below are derived from this one, so they share its connection pool.
     */
    private static final OkHttpClient baseClient = new OkHttpClient();

    /**
     * TMDB with the device's language.
     */
    public static Retrofit getAdapter(Context context) {
        return getAdapter(context, true);
    }

    /**
     * Every TMDB request carries the API key and, with withLanguage, the device's language (e.g.
     * "fr"). Without it TMDB answers in English.
     */
    public static Retrofit getAdapter(Context context, boolean withLanguage) {
        final String apiKey = context.getString(R.string.tmdb_api_key);
        final String language;
        if (withLanguage) {
            language = context.getResources().getConfiguration().locale.getLanguage();
        } else {
            language = null;
        }
        OkHttpClient client = baseClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl.Builder url = request.url().newBuilder().addQueryParameter("api_key", apiKey);
                if (language != null) {
                    url.addQueryParameter("language", language);
                }
                return chain.proceed(request.newBuilder().url(url.build()).build());
            }
        }).build();
        return build(context.getString(R.string.tmdb_base_url), client);
    }

    /**
     * Every Trakt request carries the API version and the client id.
     */
    public static Retrofit getTraktAdapter(Context context) {
        final String apiKey = context.getString(R.string.trakt_api_key);
        OkHttpClient client = baseClient.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request().newBuilder()
                        .header("Content-Type", "application/json")
                        .header("trakt-api-version", "2")
                        .header("trakt-api-key", apiKey)
                        .build();
                return chain.proceed(request);
            }
        }).build();
        return build(context.getString(R.string.trakt_base_url), client);
    }

    /**
     * TVDB takes its token from the caller: the login body holds the key and the other calls an
     * Authorization header.
     */
    public static Retrofit getTvdbAdapter(Context context) {
        return build(context.getString(R.string.tvdb_base_url), baseClient);
    }

    private static Retrofit build(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }
}
