/*
 * Robolectric tests of the download path. A TikTokServer on this machine serves one video page and
 * file, and RetrofitClient.baseUrl is pointed at it. ClipboardDownloadService is then started the
 * way the home switch or the no-watermark screen starts it. A copied or pasted link must produce
 * exactly one DownloadManager request with the expected address, title, description and
 * destination. Other cases expect an error toast or no request at all. Two plain tests cover
 * video-id extraction from page HTML and AppUtils.extractUrls.
 */
package com.drasavik.musicly.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.drasavik.musicly.tiktok.core.ClipboardDownloadService;
import com.drasavik.musicly.tiktok.remote.AppUtils;
import com.drasavik.musicly.tiktok.remote.RetrofitClient;
import com.drasavik.musicly.tiktok.screens.NoWatermarkActivity;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.TikTokServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TikTokServer tiktok;
    private ShadowDownloadManager downloads;
    /**
     * SDK level captured when the test object is built, so tearDown can restore it after
     * onAndroid9 overwrites it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() throws Exception {
        // A small temporary .mp4 file that the server is given as the video's content.
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        tiktok = new TikTokServer();
        // This id and title are what awaitRequest checks: the title becomes "Beach dance's video"
        // and the file name becomes "Beach dance.mp4".
        tiktok.addVideo("6871234567890", "Beach dance", video);
        // This is a static field, so every Retrofit client built later in the test talks to this
        // server.
        RetrofitClient.baseUrl = tiktok.baseUrl();
        // a device has the system download provider; the download path asks for its state
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(provider);
        // Shadow of the system DownloadManager. Its recorded requests are what the tests inspect;
        // no real download happens.
        downloads = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
    }

    @After
    public void tearDown() {
        // Puts back the level stored in sdk, undoing onAndroid9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Stops the server started in setUp.
        tiktok.stop();
    }

    /** The service as the home screen's switch starts it. */
    private void startServiceFromSwitch() throws Exception {
        // The click only records the start intent on the shadow application. Nothing runs until
        // the service is built from that intent and given create and startCommand.
        Launcher.start().findViewById(R.id.switchInstaService).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ClipboardDownloadService.class, started).create().startCommand(0, 1);
    }

    /**
     * The app keeps its public folder beside the standard ones, as Android 9 (its target) allows;
     * Robolectric's DownloadManager refuses that from Android 10 on, whatever the target.
     */
    private void onAndroid9() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    /**
     * Tests start the service before calling this and then look for the outcome of the copy.
     */
    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(ClipboardManager.class)).setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, because the request arrives
     * asynchronously. It stops as soon as one request exists.
     */
    private void awaitRequest() throws InterruptedException {
        for (int i = 0; i < 100 && downloads.getRequestCount() == 0; i++) {
            Thread.sleep(50);
        }
        // Exactly one request is required, so a duplicate download of the same copy fails here.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The address is the server's file URL for the id. The title is the video title plus "'s
        // video". The description and the end of the destination path are both the app-name
        // folder, then the title plus .mp4, for example <app_name>/Beach dance.mp4.
        assertEquals(tiktok.fileUrl("6871234567890"), request.getUri().toString());
        assertEquals("Beach dance's video", request.getTitle().toString());
        assertEquals(app.getString(R.string.app_name) + "/Beach dance.mp4", request.getDescription().toString());
        assertEquals(true, request.getDestination().getPath().endsWith(app.getString(R.string.app_name) + "/Beach dance.mp4"));
    }

    @Test
    public void copiedLinkIsDownloaded() throws Exception {
        startServiceFromSwitch();
        // SDK level is set after the switch click but before the copy, so it is 28 by the time the
        // download is queued.
        onAndroid9();
        // Surrounding words make the service pick the address out of a sentence.
        copy("Watch this on tiktok " + tiktok.pageUrl("6871234567890"));
        awaitRequest();
    }

    @Test
    public void linkWithoutVideoAddressShowsTheErrorAndDownloadsNothing() throws Exception {
        // A second server with no video becomes the API, while the copied link still points at the
        // first server's page. The lookup therefore finds no video address.
        TikTokServer api = new TikTokServer();
        RetrofitClient.baseUrl = api.baseUrl();
        startServiceFromSwitch();
        onAndroid9();
        copy("Watch this on tiktok " + tiktok.pageUrl("6871234567890"));
        // Each round idles the main looper so a toast posted from another thread gets shown. The
        // loop gives up after about five seconds.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stopped here because tearDown only stops the first server.
        api.stop();
        assertEquals(app.getString(R.string.problem), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void copiedTextWithoutTikTokLinkIsIgnored() throws Exception {
        startServiceFromSwitch();
        onAndroid9();
        // Only the words before the address differ from copiedLinkIsDownloaded, so the surrounding
        // text, not the address, is what makes the service ignore this copy.
        copy("see " + tiktok.pageUrl("6871234567890"));
        // A fixed wait instead of polling, since the expected outcome is that nothing ever
        // happens.
        Thread.sleep(1500);
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void noWatermarkScreenDownloadsPastedLinkAndRefusesEmptyField() throws Exception {
        // The click only records the intent. The screen is then built from that intent, so the
        // test checks the screen the app really opens.
        Launcher.start().findViewById(R.id.item_Nowatermark).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NoWatermarkActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(NoWatermarkActivity.class, opened).setup().get();
        // With the field empty, no service start is recorded and the toast asks for a link.
        screen.findViewById(R.id.btn_download).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Please paste a link first", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_link)).setText(tiktok.pageUrl("6871234567890"));
        // Second click with a link; the recorded intent now carries it for the service.
        screen.findViewById(R.id.btn_download).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // Same order as the copy tests: SDK level set after the click, before the service runs.
        onAndroid9();
        Robolectric.buildService(ClipboardDownloadService.class, started).create().startCommand(0, 1);
        awaitRequest();
    }

    @Test
    public void videoIdIsReadAfterItemInfos() {
        ClipboardDownloadService service = new ClipboardDownloadService();
        // The id is taken from the itemInfos object in script JSON. A page without that data
        // yields null.
        assertEquals("123456", service.extractVideoId(Jsoup.parse("<script>{\"itemInfos\":{\"id\":\"123456\",\"a\":1}}</script>")));
        assertNull(new ClipboardDownloadService().extractVideoId(Jsoup.parse("<p>no data</p>")));
    }

    @Test
    public void urlsAreExtractedInOrder() {
        // Matching stops at whitespace, so the query string stays with the second address and the
        // order of appearance is kept.
        assertEquals(Arrays.asList("https://vm.tiktok.com/ZM8/", "http://x.io/a?b=1"),
                AppUtils.extractUrls("see https://vm.tiktok.com/ZM8/ and http://x.io/a?b=1 now"));
        assertEquals(0, AppUtils.extractUrls("no links").size());
    }
}
