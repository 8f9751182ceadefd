/*
 * Retrofit interface that sends a GET to any full URL and parses the body as an
 * AwemeDetailResponse.
 */
package com.drasavik.musicly.tiktok.remote;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface UrlService {

    @GET
    Call<AwemeDetailResponse> fetchUrl(@Url String url);
}
