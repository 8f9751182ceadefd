/*
 * Plays one video file from a path passed as the "url" extra, loops it, and offers sharing and
 * deletion. onCreate reads the path and the "issaved" flag before initViews, because initViews
 * hands the path to the VideoView and both share handlers build FileProvider URIs from it. The
 * share text opens a system chooser; each icon button targets one app and shows a toast when
 * starting it fails. Deletion runs from the menu through confirmDelete and deleteFile to
 * onFileDeleted. onFileDeleted rescans the path, opens a fresh StartActivity task and finishes.
 */
package com.drasavik.musicly.tiktok.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.drasavik.musicly.tiktok.R;

import java.io.File;

/**
 * The activity itself handles clicks on the five share icons; the share text has its own listener.
 */
public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the "url" extra; null when the activity starts without extras.
     */
    public String videoPath;
    VideoView videoView;
    TextView shareView;
    /**
     * Rebuilt on each icon click in onClick.
     */
    Intent shareIntent;
    private ImageView whatsappButton;
    private ImageView instagramButton;
    private ImageView moreButton;
    private ImageView twitterButton;
    private ImageView facebookButton;

    boolean isSaved = false;

    /**
     * Needs videoPath set first, since playback starts at the end with that path.
     */
    private void initViews() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("TikTok Video View");
        this.shareView = findViewById(R.id.txt_share);
        this.whatsappButton = findViewById(R.id.iv_whatsapp);
        this.whatsappButton.setOnClickListener(this);
        this.facebookButton = findViewById(R.id.iv_facebook);
        this.facebookButton.setOnClickListener(this);
        this.instagramButton = findViewById(R.id.iv_instragram);
        this.instagramButton.setOnClickListener(this);
        this.moreButton = findViewById(R.id.iv_more);
        this.moreButton.setOnClickListener(this);
        this.twitterButton = findViewById(R.id.iv_tiwetter);
        this.twitterButton.setOnClickListener(this);

        this.videoView = findViewById(R.id.videoView);
        this.videoView.setVideoPath(videoPath);
        MediaController controller = new MediaController(this);
        this.videoView.setMediaController(controller);
        // Restarting on completion makes the video loop until the activity goes away.
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                VideoPlayerActivity.this.videoView.start();
            }
        });
        this.videoView.start();

    }

    private void setupShareListener() {
        this.shareView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                File shareFile = new File(videoPath);
                // The authority is the package name plus a fixed suffix. It must match a
                // FileProvider declared for the app, and the file must lie under that provider's
                // configured paths, or getUriForFile throws IllegalArgumentException.
                Uri contentUri = FileProvider.getUriForFile(VideoPlayerActivity.this, VideoPlayerActivity.this.getApplicationContext().getPackageName() + ".com.drasavik.musicly.tiktok.provider", shareFile);
                if (contentUri != null) {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("video/*");
                    shareIntent.putExtra("android.intent.extra.STREAM", contentUri);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    VideoPlayerActivity.this.startActivity(Intent.createChooser(shareIntent, "Share video"));
                }
            }
        });
    }

    /**
     * Called only after the file has been removed; scanning its path lets the media store drop the
     * entry.
     */
    public void onFileDeleted(File file) {
        try {
            if (Build.VERSION.SDK_INT >= 14) {
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e("ExternalStorage", "Scanned " + path + ":");
                    }
                });
            } else {
                // Below API 14, a media-mounted broadcast for the whole external storage is sent
                // instead.
                sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, StartActivity.class);
            // A new, cleared task, so Back cannot return to a player showing the deleted file.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Exception exception) {
        }
    }

    /**
     * Only shows the dialog; the file is removed only when Yes is pressed.
     */
    public void confirmDelete(final String path) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Delete");
        dialog.setMessage("Do you want to delete video ?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                VideoPlayerActivity.this.deleteFile(new File(path));
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * This overloads Context.deleteFile(String) rather than overriding it. onFileDeleted runs only
     * when delete() succeeds.
     */
    public void deleteFile(File file) {
        try {
            // exists() is checked first; a missing file and a failed delete both give the
            // "Deleting Problem" toast.
            if (file.exists() && file.delete()) {
                onFileDeleted(file);
            } else {
                Toast.makeText(this, "Deleting Problem", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        // The URI is built before the id is checked, so every icon click needs a valid videoPath.
        File shareFile = new File(videoPath);
        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".com.drasavik.musicly.tiktok.provider", shareFile);
        shareIntent = new Intent("android.intent.action.SEND");
        if (contentUri != null) {
            shareIntent.setType("video/*");
            // The text extra carries a store link to this app next to the video stream.
            shareIntent.putExtra("android.intent.extra.TEXT", "No Watermark Tik Tok Video Downloader :  https://play.google.com/store/apps/details?id=" + getPackageName());
            shareIntent.putExtra("android.intent.extra.STREAM", contentUri);
            switch (v.getId()) {
                case R.id.iv_facebook:
                    try {
                        // setPackage limits the intent to one app. If it is not installed,
                        // startActivity throws ActivityNotFoundException and the catch shows the
                        // toast.
                        shareIntent.setPackage("com.facebook.katana");
                        startActivity(shareIntent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(this, "Facebook doesn't installed", Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.iv_instragram:
                    try {
                        shareIntent.setPackage("com.instagram.android");
                        startActivity(shareIntent);
                        return;
                    } catch (Exception e2) {
                        Toast.makeText(this, "Instagram doesn't installed", Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.iv_more:
                    // This branch sets type, stream and text again, adds the read grant and lets
                    // the user pick any app through a chooser.
                    shareIntent.setType("video/*");
                    shareIntent.putExtra("android.intent.extra.STREAM", contentUri);
                    shareIntent.putExtra("android.intent.extra.TEXT", "No Watermark Tik Tok Video Downloader :  https://play.google.com/store/apps/details?id=" + getPackageName());
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share video"));
                    return;
                case R.id.iv_tiwetter:
                    try {
                        shareIntent.setPackage("com.twitter.android");
                        startActivity(shareIntent);
                        return;
                    } catch (Exception e3) {
                        Toast.makeText(this, "Twitter doesn't installed", Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.iv_whatsapp:
                    try {
                        shareIntent.setPackage("com.whatsapp");
                        startActivity(shareIntent);
                        return;
                    } catch (Exception e4) {
                        Toast.makeText(this, "WhatsApp doesn't installed", Toast.LENGTH_LONG).show();
                        return;
                    }
                // Any other id does nothing.
                default:
                    return;
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Without extras, videoPath stays null and isSaved stays false.
        if (getIntent().getExtras() != null) {
            videoPath = getIntent().getStringExtra("url");
            isSaved = getIntent().getBooleanExtra("issaved",false);
        }
        // initViews runs before setupShareListener because the listener is attached to shareView,
        // which initViews looks up.
        initViews();
        setupShareListener();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the delete item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.delete_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button goes through onBackPressed, the same path as the Back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId != R.id.ic_delete) {
            return super.onOptionsItemSelected(item);
        } else {
            try {
                confirmDelete(videoPath);
                // confirmDelete returns as soon as the dialog shows, so false is returned whatever
                // the user then picks.
                return false;
            } catch (Exception e) {
                return true;
            }
        }
    }

}
