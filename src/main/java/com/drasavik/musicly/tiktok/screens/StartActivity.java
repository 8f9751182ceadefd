/*
 * Home screen that wires cards to open the saved-videos, how-to and no-watermark screens, launch
 * or install the com.zhiliaoapp.musically package, and share the app. A switch starts or stops
 * ClipboardDownloadService and stores its state as the MOTION flag in the "myPref" preferences.
 * onCreate first checks storage permissions and, only once they are in place, sets up ads and
 * views; a denied request leaves the views unwired. When online it loads a banner plus an AdMob
 * and an Audience Network interstitial, which are shown at random on navigation or on the first
 * switch-on. Back opens an exit dialog with a smiley rating, and an intent extra "close" makes
 * onResume stop the service and return to the home screen.
 */
package com.drasavik.musicly.tiktok.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.hsalf.smilerating.SmileRating;
import com.drasavik.musicly.tiktok.core.ClipboardDownloadService;
import com.drasavik.musicly.tiktok.remote.AppUtils;
import com.drasavik.musicly.tiktok.remote.MotionSettings;
import com.drasavik.musicly.tiktok.remote.PackageChecker;
import com.drasavik.musicly.tiktok.R;

import java.util.Random;

public class StartActivity extends AppCompatActivity {

    SwitchCompat serviceSwitch;
    CardView howToUseCard, noWatermarkCard;
    LinearLayout openTikTokView, shareAppView, savedCard;
    /**
     * Created in onCreate before initViews, because setupViews reads isMotionEnabled to set the
     * switch's starting state.
     */
    MotionSettings serviceStatus;
    /**
     * Set in onCreate and again on each switch-on; the switch-off branch and onResume stop the
     * service only when it is non-null.
     */
    Intent serviceIntent;

    ImageView statusIcon;

    /**
     * Per-instance flag: the AdMob interstitial is tried only on the first switch-on within this
     * activity instance.
     */
    private boolean firstRun = true;
    AdView bottomAdView;
    AdView exitDialogAdView;

    InterstitialAd admobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * Builds a fresh intent and starts the service on every switch-on; the field keeps that intent
     * for a later stopService.
     */
    private void startMotionService() {
        serviceIntent = new Intent(this, ClipboardDownloadService.class);
        startService(serviceIntent);
    }

    /**
     * Runs from onCreate when the permissions are already present, or from
     * onRequestPermissionsResult after they are granted.
     */
    private void initViews() {
        setupViews();
    }

    private void setupViews() {
        savedCard = findViewById(R.id.ivViewSaved);
        statusIcon = findViewById(R.id.lv_activee);
        savedCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StartActivity.this.startActivity(new Intent(StartActivity.this, SavedVideosActivity.class));
                // nextInt(2) yields 0 or 1, so the interstitial is tried on about half the clicks,
                // after the next screen is started.
                if (new Random().nextInt(2) == 1) {
                    StartActivity.this.showFacebookInterstitial();
                }
            }
        });
        openTikTokView = findViewById(R.id.ivOpenInstagram);
        openTikTokView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppUtils.isNetworkAvailable(StartActivity.this)) {
                    // Launches that package when it is installed; otherwise opens its store page.
                    if (PackageChecker.isPackageInstalled("com.zhiliaoapp.musically", StartActivity.this)) {
                        StartActivity.this.startActivity(StartActivity.this.getPackageManager().getLaunchIntentForPackage("com.zhiliaoapp.musically"));
                        return;
                    }
                    StartActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.zhiliaoapp.musically")));
                    return;
                }
                Toast.makeText(StartActivity.this, "Internet is not working, Make sure that you have active internet connection", Toast.LENGTH_LONG).show();
            }
        });
        shareAppView = findViewById(R.id.ivSetting);
        // This view launches the share chooser with the store link and the logo image; a failure
        // shows a toast.
        shareAppView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", "No Watermark Tik Tok Video Downloader : https://play.google.com/store/apps/details?id=" + StartActivity.this.getPackageName());
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse(MediaStore.Images.Media.insertImage(StartActivity.this.getContentResolver(), BitmapFactory.decodeResource(StartActivity.this.getResources(), R.drawable.logo), null, null)));
                    StartActivity.this.startActivity(Intent.createChooser(shareIntent, "Share using"));
                } catch (Exception e) {
                    Toast.makeText(StartActivity.this, "Unable to share, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
        howToUseCard = findViewById(R.id.CV_how_to_use);
        howToUseCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StartActivity.this.startActivity(new Intent(StartActivity.this, HowToUseActivity.class));
                if (new Random().nextInt(2) == 1) {
                    StartActivity.this.showFacebookInterstitial();
                }
            }
        });
        noWatermarkCard = findViewById(R.id.item_Nowatermark);
        noWatermarkCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Offline, this click does nothing and shows no message.
                if (AppUtils.isNetworkAvailable(StartActivity.this)) {
                    StartActivity.this.startActivity(new Intent(StartActivity.this, NoWatermarkActivity.class));
                    if (new Random().nextInt(2) == 1) {
                        StartActivity.this.showFacebookInterstitial();
                    }
                }
            }
        });
        serviceSwitch = findViewById(R.id.switchInstaService);
        // The starting state is applied before the listener is attached below, so restoring it
        // neither starts the service, writes preferences nor shows an ad.
        if (serviceStatus.isMotionEnabled()) {
            serviceSwitch.setChecked(true);
            statusIcon.setImageResource(R.drawable.logo);
        } else {
            serviceSwitch.setChecked(false);
            statusIcon.setImageResource(R.drawable.logo_inactive);

        }
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    StartActivity.this.startMotionService();
                    // commit() writes synchronously, so the flag is stored before the handler returns.
                    SharedPreferences.Editor ed = StartActivity.this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE).edit();
                    ed.putBoolean("MOTION", true);
                    statusIcon.setImageResource(R.drawable.logo);
                    ed.commit();
                    // After the first switch-on the flag is cleared, so later switch-ons only
                    // start the service and store the flag.
                    if (firstRun) {
                        StartActivity.this.showAdmobInterstitial();
                        firstRun = false;
                        return;
                    }
                    return;
                }
                // Switching off stops the service and stores false; the null check only matters if
                // serviceIntent was never set.
                if (StartActivity.this.serviceIntent != null) {
                    StartActivity.this.stopService(StartActivity.this.serviceIntent);
                    SharedPreferences.Editor ed = StartActivity.this.getApplicationContext().getSharedPreferences("myPref", MODE_PRIVATE).edit();
                    ed.putBoolean("MOTION", false);
                    statusIcon.setImageResource(R.drawable.logo_inactive);
                    ed.commit();
                }
            }
        });
    }

    /**
     * Shows and loads the bottom banner only when online; otherwise hides it.
     */
    private void setupBannerAd() {
        bottomAdView = findViewById(R.id.adView);
        if (AppUtils.isNetworkAvailable(this)) {
            bottomAdView.setVisibility(View.VISIBLE);
            bottomAdView.loadAd(new AdRequest.Builder().build());
            return;
        }
        bottomAdView.setVisibility(View.GONE);
    }

    /**
     * Only creates the ad and its listener; onCreate calls reloadAdmobInterstitial right after to
     * fetch the first ad.
     */
    public void createAdmobInterstitial() {
        this.admobInterstitial = new InterstitialAd(this);
        this.admobInterstitial.setAdUnitId(getString(R.string.GInterstitial_ad_unit_id1));
        this.admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Fetching a new ad after each close keeps one ready for the next
                // showAdmobInterstitial.
                reloadAdmobInterstitial();
            }
        });
    }

    public void createFacebookInterstitial() {
        try {
            // Uses FBInterstitial_ad_unit_id, a different string resource from the one the gallery
            // screen uses; construction errors are swallowed and leave the field null.
            this.facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.FBInterstitial_ad_unit_id));

            this.facebookInterstitial.setAdListener(new InterstitialAdListener() {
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
                    reloadFacebookInterstitial();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Requests a new AdMob ad whenever the object exists, without checking whether one is already
     * loaded.
     */
    public void reloadAdmobInterstitial() {
        if (admobInterstitial != null) {
            admobInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Loads only when nothing is loaded yet, so an ad already waiting is not replaced.
     */
    public void reloadFacebookInterstitial() {
        try {
            if (facebookInterstitial != null && !facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.loadAd();
            }
        } catch (Exception e) {
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Shows the navigation button with the rate icon set below; onOptionsItemSelected handles
        // it as android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationIcon(R.drawable.ic_rate);


        serviceIntent = new Intent(this, ClipboardDownloadService.class);
        serviceStatus = new MotionSettings(this);

        // The request is made only when neither storage permission is granted; if either one is
        // already held, the code goes on to the ads and views.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 815);
            // Returning here skips ad setup and initViews; onRequestPermissionsResult runs
            // initViews once the user grants them.
            return;
        }
        // Ads are only created and loaded when online at creation; otherwise both interstitial
        // fields stay null and the show methods do nothing.
        if (AppUtils.isNetworkAvailable(this)) {
            createFacebookInterstitial();
            reloadFacebookInterstitial();
            createAdmobInterstitial();
            reloadAdmobInterstitial();
            setupBannerAd();
        }
        initViews();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 815 is the request made in onCreate.
        if (requestCode == 815 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initViews();
        }
    }

    /**
     * Back opens a full-screen, non-cancelable exit dialog and returns true; other keys go to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The dialog is built anew on each back press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Dialog dailog = new Dialog(this);
            dailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dailog.setCancelable(false);
            dailog.setContentView(R.layout.dialog);
            dailog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final TextView tvtext = dailog.findViewById(R.id.text_dialog);
            TextView text_dialog_title = dailog.findViewById(R.id.text_dialog_title);
            String dialoTitle = "Exit from Application";

            text_dialog_title.setText(dialoTitle);

            String text = "|| Do you want to LEAVE APP ? ||";
            tvtext.setText(text);

            Button btnNo = dailog.findViewById(R.id.btn_no);
            btnNo.setOnClickListener(new View.OnClickListener() {
                // The btn_no button dismisses the dialog and finishes this activity.
                public void onClick(View v) {
                    dailog.dismiss();
                    StartActivity.this.finish();
                }
            });
            // The dialog's adView1 banner is loaded only when online.
            if (AppUtils.isNetworkAvailable(this)) {
                exitDialogAdView = dailog.findViewById(R.id.adView1);
                if (AppUtils.isNetworkAvailable(this)) {
                    exitDialogAdView.setVisibility(View.VISIBLE);
                    exitDialogAdView.loadAd(new AdRequest.Builder().build());
                } else {
                    exitDialogAdView.setVisibility(View.GONE);
                }
            }
            dailog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The btn_yes button only dismisses the dialog, so the activity stays open.
                    dailog.dismiss();
                }
            });
            ((SmileRating) dailog.findViewById(R.id.smile_rating)).setOnSmileySelectionListener(new SmileRating.OnSmileySelectionListener() {
                public void onSmileySelected(int smiley, boolean reselected) {
                    // Smileys 0 through 4 all open this app's store page and then dismiss the
                    // dialog; any other value returns and leaves it open. A missing store app
                    // shows a toast.
                    try {
                        // Cases 0 to 3 reach the store through the outer catch, and case 4 has its
                        // own catch; either way, once the switch ends normally the dialog is
                        // dismissed below.
                        switch (smiley) {
                            case 0:
                                StartActivity activity = StartActivity.this;
                                String packageName = activity.getPackageName();
                                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                                break;
                            case 1:
                                Activity activity2 = StartActivity.this;
                                String packageName2 = activity2.getPackageName();
                                activity2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName2)));
                                break;
                            case 2:
                                Activity activity3 = StartActivity.this;
                                String packageName3 = activity3.getPackageName();
                                activity3.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName3)));
                                break;
                            case 3:
                                Activity activity4 = StartActivity.this;
                                String packageName4 = activity4.getPackageName();
                                activity4.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName4)));
                                break;
                            case 4:
                                try {
                                    Activity activity5 = StartActivity.this;
                                    String packageName5 = activity5.getPackageName();
                                    activity5.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName5)));
                                    break;
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(StartActivity.this, "You don't have Google Play installed", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            default:
                                // Any other smiley value returns before the dismiss, so the dialog
                                // stays open.
                                return;
                        }
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(StartActivity.this, "You don't have Google Play installed", Toast.LENGTH_SHORT).show();
                    }
                    dailog.dismiss();
                }
            });
            dailog.show();
            // Full screen, applied after show().
            dailog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The result of the default handling is discarded, and true marks the back key as
            // consumed.
            super.onKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the home item is handled here; it opens this app's store page, with a toast when no
     * store app can take the intent.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        try {
            this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public void onResume() {
        super.onResume();
        Bundle extras = this.getIntent().getExtras();
        // getIntent returns the intent that started this activity, so the extra is read from the
        // launch intent each time the activity resumes.
        if (extras != null && extras.getBoolean("close")) {
            if (this.serviceIntent != null) {
                this.stopService(this.serviceIntent);
            }
            // Finishing and then starting the home intent with FLAG_ACTIVITY_NEW_TASK sends the
            // user to the home screen after the service is stopped.
            this.finish();
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    public void showAdmobInterstitial() {
        // Shows only a loaded AdMob ad; when loading has not finished, or the ad was never created
        // because the device was offline, nothing happens.
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            admobInterstitial.show();
        }
    }

    public void showFacebookInterstitial() {
        try {
            // Shows only a loaded Audience Network ad, and swallows any exception from the SDK.
            if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.show();
            }
        } catch (Exception e) {
        }
    }
}
