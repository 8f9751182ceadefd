/*
 * Builds a Retrofit instance on demand from whatever baseUrl holds at that moment, so changing the
 * address affects every client built afterwards.
 */
package com.drasavik.musicly.tiktok.remote;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * The API address that UrlService's relative paths resolve against; a test or a run points it
     * at a server on this machine.
     */
    public static String baseUrl = "https://api.tiktokv.com/aweme/";

    /**
     * A new client is made on every call, with Gson turning JSON bodies into objects. Retrofit
     * requires the base address to end in a slash for relative paths to resolve under it.
     */
    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
