/*
 * Robolectric tests of the saved-videos gallery and the player it opens. Files are created in a
 * folder named after the app under external storage, each with a chosen modification time. The
 * gallery is opened through the home screen's saved card, and its grid, ad slot, empty state and
 * tile clicks are checked. Player tests check the content URI handed to share targets and deletion
 * behind a confirmation dialog.
 */
package com.drasavik.musicly.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.musicly.tiktok.screens.SavedVideosActivity;
import com.drasavik.musicly.tiktok.screens.StartActivity;
import com.drasavik.musicly.tiktok.screens.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SavedVideosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() {
        // The folder the gallery lists is the external storage root plus the app name. mkdirs
        // leaves an existing folder alone.
        folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        folder.mkdirs();
    }

    /**
     * Creates an empty file and sets its modification time. The gallery orders by that time, so
     * the value, not the order of creation, decides a file's position.
     */
    private File save(String name, long modified) throws IOException {
        File file = new File(folder, name);
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    /** The gallery as the home screen's saved card opens it. */
    private Activity openGallery() throws Exception {
        Launcher.start().findViewById(R.id.ivViewSaved).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Checking the class before building guards against the card opening some other screen.
        assertEquals(SavedVideosActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SavedVideosActivity.class, intent).setup().get();
    }

    /**
     * Adds an older file at 1,000,000 ms and sets the given video to 2,000,000 ms, so it is the
     * newest and sits at adapter position 0. Clicking the first tile then yields the player
     * intent.
     */
    private Intent playerIntent(File video) throws Exception {
        save("old.mp4", 1_000_000L);
        video.setLastModified(2_000_000L);
        RecyclerView grid = openGallery().findViewById(R.id.recyclerview);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_story).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void galleryListsVideosNewestFirstWithAnAdSlotAtFive() throws Exception {
        // Six clips at 1 to 6 million ms, so clip6 is the newest. notes.txt is newer still but has
        // no supported ending and must be left out.
        for (int i = 1; i <= 6; i++) {
            save("clip" + i + ".mp4", i * 1_000_000L);
        }
        save("notes.txt", 9_000_000L);
        Activity gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.no_status).getVisibility());
        RecyclerView.Adapter adapter = grid.getAdapter();
        assertEquals(6, adapter.getItemCount());

        // Index 4, the fifth slot, is the ad and takes two spans, where a video tile such as index
        // 3 takes one.
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        assertEquals(1, spans.getSpanSize(3));
        assertEquals(2, spans.getSpanSize(4));
        // The ad holder is created and bound by hand rather than found in the laid-out grid. The
        // bound view holds the native ad container and hides txt_main.
        RecyclerView.ViewHolder ad = adapter.createViewHolder(grid, adapter.getItemViewType(4));
        adapter.bindViewHolder(ad, 4);
        assertNotNull(ad.itemView.findViewById(R.id.native_ad_container));
        assertEquals(View.GONE, ad.itemView.findViewById(R.id.txt_main).getVisibility());

        // Position 0 holds clip6, the newest file. The player intent carries its absolute path as
        // "url" and issaved set to true.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_story).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(folder, "clip6.mp4").getAbsolutePath(), play.getStringExtra("url"));
        assertTrue(play.getBooleanExtra("issaved", false));
    }

    @Test
    public void emptyFolderShowsNoStatus() throws Exception {
        // With no files, the no_status view shows and the grid is gone.
        Activity gallery = openGallery();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.no_status).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.recyclerview).getVisibility());
    }

    @Test
    public void playerSharesTheFileThroughTheProvider() throws Exception {
        File video = save("dance.mp4", 2_000_000L);
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, playerIntent(video)).setup().get();
        // Expected content URI: the provider authority, the external_files root, the URI-encoded
        // app folder, then the file name.
        Uri expected = Uri.parse("content://com.drasavik.musicly.tiktok.com.drasavik.musicly.tiktok.provider/external_files/"
                + Uri.encode(app.getString(R.string.app_name)) + "/dance.mp4");

        // The share button opens a chooser wrapping a send intent that carries the URI as
        // EXTRA_STREAM.
        player.findViewById(R.id.txt_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(expected, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // The two arrays pair by index. Each icon must start a send intent limited to its app
        // package, with the same stream.
        int[] icons = {R.id.iv_whatsapp, R.id.iv_facebook, R.id.iv_instragram, R.id.iv_tiwetter};
        String[] packages = {"com.whatsapp", "com.facebook.katana", "com.instagram.android", "com.twitter.android"};
        for (int i = 0; i < icons.length; i++) {
            player.findViewById(icons[i]).performClick();
            Intent send = shadowOf(app).getNextStartedActivity();
            assertEquals(packages[i], send.getPackage());
            assertEquals(expected, send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // The more icon opens a general chooser.
        player.findViewById(R.id.iv_more).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        // checkActivities(true) makes starting an unresolvable intent throw, as on a device
        // without that app. The player then shows a toast instead of crashing.
        shadowOf(app).checkActivities(true);
        player.findViewById(R.id.iv_whatsapp).performClick();
        assertEquals("WhatsApp doesn't installed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses the positive button of the latest dialog, then runs queued main-thread work so the
     * delete and its toast finish before the assertions.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheFileAfterConfirmation() throws Exception {
        File video = save("dance.mp4", 2_000_000L);
        Intent play = playerIntent(video);
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // A confirmed delete removes the file, shows "Deleted", starts StartActivity and finishes
        // the player.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.ic_delete));
        confirm();
        assertFalse(video.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());

        // The same intent now names a file that no longer exists, so the delete fails and the
        // other toast appears.
        Activity again = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.ic_delete));
        confirm();
        assertEquals("Deleting Problem", ShadowToast.getTextOfLatestToast());
    }
}
