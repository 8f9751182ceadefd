/*
 * Runs as a foreground service that watches the clipboard and turns a copied or handed-in link
 * into a download. onCreate registers clipListener, and each plain-text clip containing "tiktok"
 * and "http" goes to fetchVideoPage on a new thread, as does a "url" extra given to
 * onStartCommand. fetchVideoPage loads the page with OkHttp and parses it with Jsoup. It takes the
 * title from the description meta tag and an id from the page text, then asks the Retrofit
 * UrlService for the item details. VideoCallback pulls the first download address and hands it to
 * startDownload, which queues it with DownloadManager. The fields videoTitle and videoUrl carry
 * state between these steps and are shared by all the threads and callbacks.
 */
package com.drasavik.musicly.tiktok.core;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.drasavik.musicly.tiktok.screens.StartActivity;
import com.drasavik.musicly.tiktok.remote.AppUtils;
import com.drasavik.musicly.tiktok.remote.AwemeDetailResponse;
import com.drasavik.musicly.tiktok.remote.RetrofitClient;
import com.drasavik.musicly.tiktok.remote.UrlService;
import com.drasavik.musicly.tiktok.R;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onStartCommand is overridden without calling super, so the IntentService worker thread never
 * receives intents. The work runs on threads started here and in Retrofit callbacks instead.
 */
public class ClipboardDownloadService extends IntentService {
    ClipboardManager clipboardManager;
    /**
     * Holds the last enabled state read for the system download provider package. Only
     * VideoCallback writes it, just before checking it.
     */
    int downloadsState;
    /**
     * Text of the page's description meta tag up to the first "has", trimmed. It keeps its earlier
     * value when a page has no such tag, and startDownload uses it for both the title and the file
     * name.
     */
    String videoTitle;
    /**
     * Reused for three values in turn: the id from extractVideoId, then the API path built from
     * it, then the first download address from the API response.
     */
    String videoUrl;
    /**
     * Registered in onCreate and removed in onDestroy. The network work moves to a new thread
     * because fetchVideoPage makes a blocking OkHttp call.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        public void onPrimaryClipChanged() {
            ClipData clip = ClipboardDownloadService.this.clipboardManager.getPrimaryClip();
            // Only a clip whose first item has text goes on; a clip holding only a URI or an
            // intent has null text and is skipped.
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null && ClipboardDownloadService.this.clipboardManager.hasPrimaryClip()) {
                ClipData clipData = ClipboardDownloadService.this.clipboardManager.getPrimaryClip();
                if (clipData.getDescription().hasMimeType("text/plain") && clipData != null) {
                    // The clip is read again and handed to DownloadRun, which keeps it, so a later
                    // copy cannot change the text this thread works on.
                    new Thread(new DownloadRun(ClipboardDownloadService.this.clipboardManager.getPrimaryClip())).start();
                }
            }
        }

        class DownloadRun implements Runnable {
            ClipData clip;

            DownloadRun(ClipData clipData) {
                this.clip = clipData;
            }

            public void run() {
                String copiedText = this.clip.getItemAt(0).getText().toString();
                Log.e("ServiceInst", "copiedText:" + copiedText);
                // The test is case-sensitive: text holding both "http" and "tiktok" passes, while
                // text that spells the name only with capitals is ignored.
                if (copiedText.contains("tiktok") && copiedText.contains("http")) {
                    try {
                        ClipboardDownloadService.this.fetchVideoPage(copiedText);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ClipboardDownloadService.this.showError();
                    }
                }
            }
        }
    };

    @RequiresApi(api = 26)
    private String createChannel() {
        // Recreating a channel with an existing id has no effect, so calling this on every start
        // changes nothing. The returned id must equal the one created.
        NotificationChannel notificationChannel = new NotificationChannel("com.drasavik.musicly.tiktok", "Tik Tok Video Downloader", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService("notification")).createNotificationChannel(notificationChannel);
        return "com.drasavik.musicly.tiktok";
    }

    public String extractVideoId(Document doc) {

        // When the page text lacks "itemInfos", nothing is cut and videoUrl is returned as it
        // stands. If "itemInfos" starts at index 200, copying starts at 218; with no quote after
        // that point, indexOf gives -1 and substring throws, and the calling thread's catch turns
        // that into the error toast.
        if (doc.toString().contains("itemInfos")) {
            // The id starts 18 characters after "itemInfos" and ends at the next quote.
            String rest = doc.toString().substring(doc.toString().indexOf("itemInfos") + 18);
            videoUrl = rest.substring(0, rest.indexOf("\""));
        }
        return videoUrl;
    }

    public void showError() {
        // A Toast needs a thread with a Looper, and the callers here are plain worker threads or
        // callbacks, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new ErrorRun());
    }

    /**
     * Called from VideoCallback with the resolved address; videoTitle has already been set by
     * fetchVideoPage for this link.
     */
    public void startDownload(String url) {
        DownloadManager downloadManager = (DownloadManager) getSystemService("download");
        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
        int visibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
        // API 13 and below fall back to VISIBILITY_VISIBLE.
        if (Build.VERSION.SDK_INT <= 13) {
            visibility = DownloadManager.Request.VISIBILITY_VISIBLE;
        }
        downloadRequest.setNotificationVisibility(visibility);
        downloadRequest.setTitle(videoTitle);
        // A title of "a/b" gives "a_b.mp4" in the public directory named by app_name; a null title
        // gives "null.mp4".
        String destination = toFileName(videoTitle) + ".mp4";
        downloadRequest.setDestinationInExternalPublicDir(getString(R.string.app_name), destination);
        // This second setTitle replaces the first, so the download shows videoTitle followed by
        // "'s video", or "null's video" when the title is null.
        downloadRequest.setTitle(videoTitle + "'s video");
        downloadRequest.setDescription(getString(R.string.app_name) + "/" + destination);
        downloadRequest.allowScanningByMediaScanner();
        downloadManager.enqueue(downloadRequest);
    }

    private static String toFileName(String title) {
        // String.valueOf turns null into "null", and both slash kinds are replaced so that a title
        // cannot name a subdirectory.
        return String.valueOf(title).replace('/', '_').replace('\\', '_');
    }

    /**
     * Makes a blocking network call, so it must run off the main thread; both callers start a new
     * thread for it. Each path that returns gives null, and the result arrives through
     * VideoCallback instead.
     */
    public String fetchVideoPage(String url) {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            System.setProperty("http.agent", "Mozilla/5.0 (Windows NT 6.1 Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0");
            // Only the first URL that AppUtils.extractUrls finds in the text is fetched. The whole
            // response body is read into a string before Jsoup parses it.
            Document document = Jsoup.parse(okHttpClient.newCall(new Request.Builder().url(AppUtils.extractUrls(url).get(0)).build()).execute().body().string());
            if (document != null) {
                Node description = document.select("meta[name=description]").first();
                if (description != null) {
                    // split takes a regex with a limit of 2 and keeps the text before the first
                    // "has": "Someone has 5 likes" gives "Someone ", which becomes "Someone" after
                    // trim.
                    videoTitle = description.attr("content").split("has", 2)[0];
                    videoTitle = videoTitle.trim();
                }
                videoUrl = extractVideoId(document);
                UrlService service = RetrofitClient.getClient().create(UrlService.class);
                // Builds a relative path whose base URL comes from RetrofitClient; the id is
                // inserted without encoding.
                videoUrl = "v1/aweme/detail/?aweme_id=" + videoUrl + "&device_id=6613188380245214721";
                // enqueue returns at once, and the download continues in VideoCallback when the
                // response arrives.
                service.fetchUrl(videoUrl).enqueue(new VideoCallback());
            }
        } catch (IOException e) {
            e.printStackTrace();
            showError();
        }
        return null;
    }

    /**
     * Before API 26 the channel id stays empty, and older versions ignore channels.
     * startForeground is the last step here.
     */
    @SuppressLint({"WrongConstant"})
    public void showForegroundNotification() {
        Log.e("ServiceInst", "showNotification");
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= 26) {
            NOTIFICATION_CHANNEL_ID = createChannel();
        }
        String title = getString(R.string.app_name);
        PendingIntent.getActivity(this, 0, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
        Intent startActivityIntent = new Intent(this, StartActivity.class);
        startActivityIntent.addCategory("android.intent.category.LAUNCHER");
        // setFlags replaces all earlier flags, so only the last call on each intent counts. Here
        // that is CLEAR_TOP | SINGLE_TOP; below it is CLEAR_TOP.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent closeIntent = new Intent(this, StartActivity.class);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        closeIntent.putExtra("close", true);
        closeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent.getActivity(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the notification opens StartActivity.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setAutoCancel(true).setContentTitle(title).setContentText("Click copy link to download video").setSmallIcon(R.mipmap.ic_launcher).setBadgeIconType(-2).setContentIntent(PendingIntent.getActivity(this, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        Log.e("ServiceInst", "showNotification_end");
        // The id is fixed, so each onStartCommand replaces the same notification instead of adding
        // another.
        startForeground(7524583, notification);
    }

    public IBinder onBind(Intent intent) {
        Log.e("ServiceInst", "onBind");
        return null;
    }

    public void onCreate() {
        super.onCreate();
        // The field is set before the listener is added, because the listener reads
        // clipboardManager on each change.
        clipboardManager = (ClipboardManager) getSystemService("clipboard");
        clipboardManager.addPrimaryClipChangedListener(this.clipListener);
        Log.e("ServiceInst", "onCreate");
    }

    /**
     * Removing the listener stops clipboard changes from reaching a destroyed service;
     * stopForeground(true) also removes the notification.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.e("ServiceInst", "onDestroy");
        if (this.clipboardManager != null) {
            this.clipboardManager.removePrimaryClipChangedListener(this.clipListener);
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Not reached through onStartCommand, which never passes intents to the IntentService worker.
     */
    protected void onHandleIntent(Intent intent) {
        Log.e("ServiceInst", "onHandleIntent");
    }

    /**
     * Every start, with or without an intent, posts the foreground notification first; only a
     * non-null "url" extra starts a fetch.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ServiceInst", "onStartCommand");
        showForegroundNotification();
        // A link handed in by NoWatermarkActivity takes the same path as a copied one.
        if (intent != null && intent.getStringExtra("url") != null) {
            final String link = intent.getStringExtra("url");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        fetchVideoPage(link);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError();
                    }
                }
            }).start();
        }
        // START_STICKY: the system recreates the service after killing it, and onStartCommand
        // posts the notification again.
        return START_STICKY;
    }

    /**
     * Second half of the fetch: turns the API response into a download address and queues it, or
     * shows the error toast.
     */
    private class VideoCallback implements Callback<AwemeDetailResponse> {
        public void onResponse(Call<AwemeDetailResponse> call, Response<AwemeDetailResponse> response) {
            try {
                // If any link in this chain is missing, the error toast shows and nothing is
                // downloaded.
                videoUrl = response.body().getAwemeDetail().getVideo().getDownloadAddr().getUrlList().get(0);
                Log.e("Response", "Response:" + videoUrl);
            } catch (Exception e) {
                e.printStackTrace();
                showError();
                return;
            }
            // DEFAULT and ENABLED mean the system download provider is usable. Any disabled state
            // shows the error toast instead of downloading.
            downloadsState = getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            // For example, a provider disabled by the user reports DISABLED_USER, fails both
            // comparisons and gets the error toast.
            if (downloadsState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && downloadsState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                showError();
            } else {
                startDownload(videoUrl);
            }
        }

        /**
         * Called for network failures and conversion errors; no retry is made.
         */
        public void onFailure(Call<AwemeDetailResponse> call, Throwable t) {
            Log.e("Response", "Response:" + t.getMessage());
            showError();
        }
    }


    class ErrorRun implements Runnable {
        public void run() {
            Toast.makeText(ClipboardDownloadService.this, R.string.problem, Toast.LENGTH_SHORT).show();
        }
    }

    public ClipboardDownloadService() {
        // The name given to IntentService names its worker thread.
        super("ServiceInst");
    }

}
