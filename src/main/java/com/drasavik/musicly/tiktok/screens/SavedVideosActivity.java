/*
 * Shows the saved downloaded videos in a two-column grid, or an empty-state view when there are
 * none. The paths come from DownloadedFilesLister and are handed to VideoListAdapter in
 * setupGallery, which onCreate calls once after the layout is set. When the network is up at
 * creation it also loads a banner and an Audience Network interstitial. The interstitial is held
 * in a static field, so other code can load or show it through the static methods. The options
 * menu shares a store text and the app logo.
 */
package com.drasavik.musicly.tiktok.screens;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.drasavik.musicly.tiktok.core.VideoListAdapter;
import com.drasavik.musicly.tiktok.remote.AppUtils;
import com.drasavik.musicly.tiktok.remote.DownloadedFilesLister;
import com.drasavik.musicly.tiktok.R;

import java.util.ArrayList;

public class SavedVideosActivity extends AppCompatActivity {

    /**
     * Filled by fileLoader in setupGallery and passed to the adapter; its size alone decides
     * whether the grid or the no_status view is shown.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();

    AdView adView;
    GridLayoutManager layoutManager;
    private ArrayList<String> pendingPaths = new ArrayList<>();
    LinearLayout noStatusView;
    DownloadedFilesLister fileLoader;
    RecyclerView recyclerView;

    /**
     * Static, so loadInterstitial and showInterstitial can be called without an instance; each
     * setupGallery call replaces it with an ad bound to the newest activity, and onDestroy releases
     * it.
     */
    public static InterstitialAd facebookInterstitial;
    VideoListAdapter adapter;

    /**
     * Requests a new ad only when an ad object exists and has nothing loaded; when an ad is
     * already loaded, or after onDestroy cleared the field, the call does nothing, and SDK
     * exceptions are swallowed.
     */
    public static void loadInterstitial() {
        try {
            if (facebookInterstitial != null && !facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.loadAd();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows only an ad that has finished loading, so a call made while a load is still running is
     * silently dropped.
     */
    public static void showInterstitial() {
        try {
            if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.show();
            }
        } catch (Exception e) {
        }
    }

    private void setupGallery() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("TikTok Video Gallery");
        // The network is checked once here; offline, no interstitial is created and adView stays
        // null for this instance.
        if (AppUtils.isNetworkAvailable(this)) {
            createInterstitial();
            loadInterstitial();
            setupAdBanner();
        }

        this.fileLoader = new DownloadedFilesLister(this);
        this.videoPaths = this.fileLoader.listDownloads(this);

        this.recyclerView = findViewById(R.id.recyclerview);
        this.layoutManager = new GridLayoutManager(this, 2);
        // The lookup reads the adapter field, which is assigned below; that works because the grid
        // asks for span sizes only during layout, after setAdapter has run.
        this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                // view type 0 takes one column, view type 1 spans the whole row
                int viewType = adapter.getItemViewType(position);
                if (viewType == 0) {
                    return 1;
                }
                if (viewType != 1) {
                    return -1;
                }
                return 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        this.adapter = new VideoListAdapter(this, this.videoPaths, true);
        recyclerView.setAdapter(this.adapter);
        this.noStatusView = findViewById(R.id.no_status);
        // An empty list hides the grid and shows no_status, then returns early so the visible-grid
        // branch below is skipped.
        if (this.videoPaths.size() == 0) {
            this.recyclerView.setVisibility(View.GONE);
            this.noStatusView.setVisibility(View.VISIBLE);
            return;
        }
        this.recyclerView.setVisibility(View.VISIBLE);
        this.noStatusView.setVisibility(View.GONE);
    }

    private void setupAdBanner() {
        adView = findViewById(R.id.adView);
        // The network is checked again because it can drop between setupGallery's check and this
        // load.
        if (AppUtils.isNetworkAvailable(this)) {
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            return;
        }
        adView.setVisibility(View.GONE);
    }

    /**
     * Replaces the static ad with one bound to this activity; if construction throws, the
     * exception is swallowed and the field keeps its earlier value.
     */
    public void createInterstitial() {
        try {
            facebookInterstitial = new InterstitialAd(this, getString(R.string.FBInterstitial_ad_unit_id1));

            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                public void onError(Ad ad, AdError adError) {
                }

                public void onAdLoaded(Ad ad) {
                }

                public void onAdClicked(Ad ad) {
                }

                public void onLoggingImpression(Ad ad) {
                }

                public void onInterstitialDisplayed(Ad ad) {
                }

                public void onInterstitialDismissed(Ad ad) {
                    // Reloads through the static method, which acts on whatever ad the field holds
                    // when the dismissal arrives.
                    loadInterstitial();
                }
            });
        } catch (Exception e) {
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved);
        setupGallery();
    }

    /**
     * The static ad holds this activity, so it is released with it.
     */
    protected void onDestroy() {
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_menu, menu);
        return true;
    }

    /**
     * Home acts as back, ic_share opens the share chooser, and any other item goes to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id != R.id.ic_share) {
            return super.onOptionsItemSelected(item);
        } else {
            try {
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", "No Watermark Tik Tok Video Downloader :  https://play.google.com/store/apps/details?id=" + getPackageName());
                // insertImage writes the decoded logo into the shared image store on every share
                // and returns its content URI string; any failure in decoding, inserting or
                // parsing falls into the catch and shows the toast.
                shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.logo), null, null)));
                startActivity(Intent.createChooser(shareIntent, "Share using"));
                return false;
            } catch (Exception e) {
                Toast.makeText(this, "Unable to share, please try again", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
    }
}
