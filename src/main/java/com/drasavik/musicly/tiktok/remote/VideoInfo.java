/*
 * Gson model for the video object that links AwemeDetail to the DownloadAddress holding the
 * download URLs.
 */
package com.drasavik.musicly.tiktok.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoInfo {

    @Expose
    @SerializedName("download_addr")
    private DownloadAddress downloadAddr;

    public DownloadAddress getDownloadAddr() {
        return downloadAddr;
    }
}
