/*
 * Feeds a RecyclerView with thumbnails of video paths and puts a native banner ad at every fifth
 * position. getItemViewType picks the row kind from the position alone, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder either loads the path into the image with Glide
 * and sets a click, or starts an ad load into the ad row. A click opens VideoPlayerActivity with
 * the path and the isSaved flag, and on about half of clicks shows an interstitial through
 * SavedVideosActivity. Ad rows take the place of list entries: the count is the list size, so the
 * path at an ad position is not shown.
 */
package com.drasavik.musicly.tiktok.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.drasavik.musicly.tiktok.screens.SavedVideosActivity;
import com.drasavik.musicly.tiktok.screens.VideoPlayerActivity;
import com.drasavik.musicly.tiktok.R;

import java.util.ArrayList;
import java.util.Random;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * adLayout, bannerAd and bannerView are single fields shared by all ad rows, so each load or
     * bind overwrites the values left by the one before.
     */
    private NativeAdLayout adLayout;
    public SavedVideosActivity activity;
    private NativeBannerAd bannerAd;
    private LinearLayout bannerView;
    /**
     * Kept by reference, not copied; getItemCount reads its size each time.
     */
    private ArrayList<String> urls;
    /**
     * Passed unchanged to VideoPlayerActivity as the "issaved" extra.
     */
    boolean isSaved;

    /**
     * Holder for ad positions; mainText is the fallback text shown when the ad fails.
     */
    private class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout background;
        NativeAdLayout adContainer;
        TextView mainText;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            this.adContainer = itemView.findViewById(R.id.native_ad_container);
            this.mainText = itemView.findViewById(R.id.txt_main);
            this.background = itemView.findViewById(R.id.ll_bg);
        }
    }

    public class MyNormalViewHolder extends RecyclerView.ViewHolder {
        ImageView storyImage;
        ImageView videoIcon;

        public MyNormalViewHolder(View itemView) {
            super(itemView);
            this.storyImage = itemView.findViewById(R.id.img_story);
            this.videoIcon = itemView.findViewById(R.id.img_video);
        }
    }

    public int getItemCount() {
        return this.urls.size();
    }

    public VideoListAdapter(SavedVideosActivity activity, ArrayList<String> list, boolean isSaved) {
        this.activity = activity;
        this.urls = list;
        this.isSaved=isSaved;
    }

    /**
     * Each call makes a new NativeBannerAd and replaces bannerAd. If a second ad row binds before
     * the first ad arrives, the first ad is never bound.
     */
    private void loadAd(final NativeAdLayout nativeAdLayout, final TextView textView) {
        this.bannerAd = new NativeBannerAd(this.activity, this.activity.getString(R.string.FBNativeBanner_ad_unit_id1));
        this.bannerAd.setAdListener(new NativeAdListener() {
            public void onLoggingImpression(Ad ad) {
            }

            public void onAdClicked(Ad ad) {
            }

            // When no ad is available, the fallback text takes the container's place.
            public void onError(Ad ad, AdError adError) {
                textView.setVisibility(View.VISIBLE);
                nativeAdLayout.setVisibility(View.GONE);

            }

            public void onAdLoaded(Ad ad) {
                // Only the most recently requested ad is bound; one replaced by a newer loadAd is
                // ignored.
                if (VideoListAdapter.this.bannerAd != null && VideoListAdapter.this.bannerAd == ad) {
                    VideoListAdapter.this.bindAd(nativeAdLayout, VideoListAdapter.this.bannerAd);
                }
            }

            public void onMediaDownloaded(Ad ad) {
            }
        });
        this.bannerAd.loadAd();
    }

    private void bindAd(NativeAdLayout nativeAdLayout, NativeBannerAd nativeBannerAd) {
        // unregisterView clears any earlier registration before registerViewForInteraction runs at
        // the end.
        nativeBannerAd.unregisterView();
        // findViewById on a view returns the view itself when its id matches, so this is the
        // holder's adContainer when that is what was passed in.
        this.adLayout = nativeAdLayout.findViewById(R.id.native_ad_container);
        this.bannerView = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.native_banner_ad_layout, this.adLayout, false);
        this.adLayout.addView(this.bannerView);
        RelativeLayout relativeLayout = this.bannerView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this.activity, nativeBannerAd, this.adLayout);
        // The choices container is cleared first so it holds only one AdOptionsView.
        relativeLayout.removeAllViews();
        relativeLayout.addView(adOptionsView, 0);
        TextView nativeAdTitle = this.bannerView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = this.bannerView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = this.bannerView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = this.bannerView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = this.bannerView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE keeps the button's space, so the row layout does not shift.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());
        // Only the title and the call-to-action button respond to clicks; the icon view is
        // registered as the ad's icon.
        ArrayList<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeBannerAd.registerViewForInteraction(this.bannerView, nativeAdIconView, clickableViews);
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType comes from getItemViewType: 0 builds a video row, and any other value builds an
        // ad row.
        if (viewType == 0) {
            return new MyNormalViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.raw_img, null));
        }
        return new MyHeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ads_lordads, null));
    }

    public int getItemViewType(int position) {
        // Positions 4, 9, 14 and so on give 1, all others 0. For position 4, (4 + 1) % 5 == 0.
        return (position + 1) % 5 != 0 ? 0 : 1;
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            MyNormalViewHolder myNormalViewHolder = (MyNormalViewHolder) viewHolder;
            // The listener keeps the position from bind time and uses it as the index into urls on
            // click.
            myNormalViewHolder.storyImage.setOnClickListener(new ClickListener(position));
            myNormalViewHolder.videoIcon.setVisibility(View.VISIBLE);
            Glide.with(this.activity.getApplicationContext()).load(this.urls.get(position)).into(myNormalViewHolder.storyImage);
        } else if (viewType == 1) {
            MyHeaderViewHolder myHeaderViewHolder = (MyHeaderViewHolder) viewHolder;
            // Hidden here until onError shows it again.
            myHeaderViewHolder.mainText.setVisibility(View.GONE);
            loadAd(myHeaderViewHolder.adContainer, myHeaderViewHolder.mainText);
        }
    }

    class ClickListener implements View.OnClickListener {
        int position;

        ClickListener(int position) {
            this.position = position;
        }

        public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("url", VideoListAdapter.this.urls.get(this.position));
            bundle.putBoolean("issaved",VideoListAdapter.this.isSaved);
            Intent intent = new Intent(VideoListAdapter.this.activity.getApplicationContext(), VideoPlayerActivity.class);
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context, not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            VideoListAdapter.this.activity.getApplicationContext().startActivity(intent);
            // nextInt(2) returns 0 or 1, so about half of the clicks show the interstitial, after
            // the player has already been started.
            if (new Random().nextInt(2) == 1) {
                SavedVideosActivity.showInterstitial();
            }
        }
    }
}
