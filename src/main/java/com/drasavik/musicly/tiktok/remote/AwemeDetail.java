/*
 * Gson model for the detail object. It keeps only the video part, which leads on to the download
 * addresses.
 */
package com.drasavik.musicly.tiktok.remote;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AwemeDetail {

    @Expose
    @SerializedName("video")
    private VideoInfo video;

    public VideoInfo getVideo() {
        return video;
    }
}
