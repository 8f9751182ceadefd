/*
 * Gson model for a download address, holding the URLs read from "url_list". The list is null when
 * the key is missing.
 */
package com.drasavik.musicly.tiktok.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DownloadAddress {

    @Expose
    @SerializedName("url_list")
    private List<String> urlList;

    public List<String> getUrlList() {
        return urlList;
    }
}
