/*
 * Builds one shared Retrofit client for the parent app's API, created on the first call to get and
 * reused after that. Every request passes first through ParentAuthInterceptor and then through a
 * logging interceptor. Responses are converted with Gson.
 */
package com.elraren.classcallparent.api;

import android.content.Context;

import com.elraren.classcallparent.BuildConfig;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static final String BASE_URL = "https://service.example/app/api/";
    private static Retrofit retrofit = null;

    public static Retrofit get(Context context) {
        // Only the first call builds the client, so only the first caller's Context reaches the
        // interceptor. Later calls return the cached instance unchanged.
        if (retrofit == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // Bodies and headers carry credentials, so they are only logged in debug builds
            logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            // OkHttp runs application interceptors in the order they were added, so the logging
            // interceptor sees the request after ParentAuthInterceptor has handled it.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new ParentAuthInterceptor(context))
                    .addInterceptor(logging)
                    .build();

            // Setting the api.base.url system property replaces BASE_URL, but only if it is set
            // before the first get call.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("api.base.url", BASE_URL))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
