/*
 * Robolectric tests of the home screen, reached through the launcher intent. They cover the
 * storage permission request and the switch that starts and stops ClipboardDownloadService and
 * keeps its state in shared preferences. They also cover the cards that open other screens,
 * opening the video app or its store page, and sharing and rating the app. The remaining tests
 * cover the exit dialog on back and the "close" extra, which stops the service and leaves the app.
 */
package com.drasavik.musicly.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.drasavik.musicly.tiktok.core.ClipboardDownloadService;
import com.drasavik.musicly.tiktok.screens.HowToUseActivity;
import com.drasavik.musicly.tiktok.screens.SavedVideosActivity;
import com.drasavik.musicly.tiktok.screens.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Store address that both the rate icon and the exit dialog's rating open; it ends in this
     * app's package id.
     */
    private static final String STORE = "market://details?id=com.drasavik.musicly.tiktok";

    /**
     * Removes and returns the oldest recorded activity start, or null when none is left, so each
     * call consumes one start.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherShowsHomeAndAsksForStorageWhenBothAreMissing() throws Exception {
        // Launching without Launcher.start skips the storage grant, so the home screen requests it
        // with code 815.
        Activity home = Launcher.launch(Launcher.launchIntent()).get();
        assertTrue(home instanceof StartActivity);
        assertEquals(815, shadowOf(home).getLastRequestedPermission().requestCode);
        Launcher.grantStorage();
        // Permissions are granted on the shadow first, then the result is delivered with two
        // zeros, the value of PERMISSION_GRANTED.
        home.onRequestPermissionsResult(815, shadowOf(home).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        home.findViewById(R.id.ivViewSaved).performClick();
        assertEquals(SavedVideosActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A fresh launch with storage already granted shows the toolbar, the three controls and a
        // visible ad view.
        home = Launcher.start();
        assertNotNull(home.findViewById(R.id.toolbar));
        assertNotNull(home.findViewById(R.id.CV_how_to_use));
        assertNotNull(home.findViewById(R.id.item_Nowatermark));
        assertNotNull(home.findViewById(R.id.switchInstaService));
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void switchStartsAndStopsServiceAndStoresState() throws Exception {
        Activity home = Launcher.start();
        SwitchCompat serviceSwitch = home.findViewById(R.id.switchInstaService);
        ImageView icon = home.findViewById(R.id.lv_activee);
        // No state is stored yet, so the switch starts off.
        assertFalse(serviceSwitch.isChecked());

        // Turning the switch on records a service start, stores true under MOTION in myPref and
        // swaps the icon to logo.
        serviceSwitch.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipboardDownloadService.class.getName(), started.getComponent().getClassName());
        assertTrue(app.getSharedPreferences("myPref", 0).getBoolean("MOTION", false));
        assertEquals(R.drawable.logo, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Running the recorded start puts the service in the foreground with the copy-link hint as
        // the notification text.
        ClipboardDownloadService service = Robolectric.buildService(ClipboardDownloadService.class, started).create().startCommand(0, 1).get();
        assertEquals("Click copy link to download video",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // A new home screen reads the stored state and shows the switch on.
        assertTrue(((SwitchCompat) Launcher.start().findViewById(R.id.switchInstaService)).isChecked());

        serviceSwitch.performClick();
        assertEquals(ClipboardDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Read with a default of true, so passing proves false was actually written.
        assertFalse(app.getSharedPreferences("myPref", 0).getBoolean("MOTION", true));
        assertEquals(R.drawable.logo_inactive, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // After the second click, a new launch shows the switch off.
        assertFalse(((SwitchCompat) Launcher.start().findViewById(R.id.switchInstaService)).isChecked());
    }

    @Test
    public void howToUseCardOpensTheSteps() throws Exception {
        Launcher.start().findViewById(R.id.CV_how_to_use).performClick();
        Intent howTo = nextStarted();
        assertEquals(HowToUseActivity.class.getName(), howTo.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(HowToUseActivity.class, howTo).setup().get();
        // The first child of the scroll view in the content layout must be the text holding the
        // steps, including "Copy link".
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("Copy link"));
    }

    @Test
    public void openTikTokLaunchesItOrTheStoreAndNeedsNetwork() throws Exception {
        Activity home = Launcher.start();
        // Without the video app installed, the icon opens that app's store page over http.
        home.findViewById(R.id.ivOpenInstagram).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.zhiliaoapp.musically", nextStarted().getData().toString());

        // Registering a MAIN/LAUNCHER activity for that package gives it a launch intent, so the
        // same click now starts the app.
        ComponentName tiktok = new ComponentName("com.zhiliaoapp.musically", "com.zhiliaoapp.musically.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tiktok);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tiktok, filter);
        home.findViewById(R.id.ivOpenInstagram).performClick();
        assertEquals(tiktok, nextStarted().getComponent());

        // With no active network the click starts nothing and shows a toast, since
        // isNetworkAvailable treats a null NetworkInfo as offline.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.ivOpenInstagram).performClick();
        assertEquals(null, nextStarted());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Internet is not working"));
    }

    @Test
    public void shareAppSendsStoreLinkAndLogo() throws Exception {
        // The share icon, ivSetting, opens a chooser whose send intent has text ending in the
        // store query plus an image stream.
        Launcher.start().findViewById(R.id.ivSetting).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.drasavik.musicly.tiktok"));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rateIconOpensStoreOrToastsWithoutOne() throws Exception {
        Toolbar toolbar = Launcher.start().findViewById(R.id.toolbar);
        View rateIcon = null;
        // The rate icon is taken as the last ImageButton among the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                rateIcon = toolbar.getChildAt(i);
            }
        }
        rateIcon.performClick();
        assertEquals(STORE, nextStarted().getData().toString());

        // Once unresolvable starts throw, the same click shows the no-store toast.
        shadowOf(app).checkActivities(true);
        rateIcon.performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a back key-down to the activity and returns the dialog it must have shown.
     */
    private Dialog pressBack(Activity home) {
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backShowsExitDialog() throws Exception {
        Activity home = Launcher.start();
        // Other keys are not consumed: volume up returns false.
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        Dialog dialog = pressBack(home);
        assertEquals("Exit from Application", ((TextView) dialog.findViewById(R.id.text_dialog_title)).getText().toString());
        // btn_yes only closes the dialog and leaves the activity running.
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        // Second round: rating child 2 opens the store and closes the dialog.
        dialog = pressBack(home);
        ((ViewGroup) dialog.findViewById(R.id.smile_rating)).getChildAt(2).performClick();
        assertEquals(STORE, nextStarted().getData().toString());
        assertFalse(dialog.isShowing());

        shadowOf(app).checkActivities(true);
        // Third round, with no store available: rating child 0 shows the toast and still closes
        // the dialog.
        dialog = pressBack(home);
        ((ViewGroup) dialog.findViewById(R.id.smile_rating)).getChildAt(0).performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        dialog = pressBack(home);
        // btn_no finishes the home activity.
        dialog.findViewById(R.id.btn_no).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void closeExtraStopsServiceAndFinishes() throws Exception {
        // Storage is granted first, so only the close extra differs from a normal start. The
        // screen must stop the service, finish, and start an intent in the home category.
        Launcher.grantStorage();
        Activity home = Launcher.launch(Launcher.launchIntent().putExtra("close", true)).get();
        assertEquals(ClipboardDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
    }
}
