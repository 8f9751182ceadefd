/*
 * Top-level Gson model that UrlService returns. Its detail comes from the "aweme_detail" key and
 * is null when that key is absent.
 */
package com.drasavik.musicly.tiktok.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AwemeDetailResponse {

    @Expose
    @SerializedName("aweme_detail")
    private AwemeDetail awemeDetail;

    public AwemeDetail getAwemeDetail() {
        return awemeDetail;
    }
}
