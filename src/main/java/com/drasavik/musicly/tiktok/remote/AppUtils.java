/*
 * Static helpers for the app: a list of video file endings, a scan that pulls web addresses out of
 * free text, and a connectivity check built on the system ConnectivityManager.
 */
package com.drasavik.musicly.tiktok.remote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Lower-case endings of the video files that the gallery lists.
     */
    public static final List<String> supportedExtensions = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");

    /**
     * Matches http or https in any case, then runs until whitespace, a quote or an angle bracket.
     * A trailing full stop or comma therefore stays in the match.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);

    /**
     * The http(s) addresses in a text, in the order they appear; empty when there are none.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        // Each find() resumes after the previous match, so addresses come out left to right and
        // never overlap.
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
