/*
 * Runs the game's home screen: four buttons start the game screen, open the developer's store
 * page, show a rating dialog or share a download link, while a small banner and full-screen
 * interstitial ads are loaded through one RubickoAds object. loadInterstitial has to run before
 * loadBanner and before any show call, because it creates rubickoAds and registers the callbacks
 * that fill and clear loadedAds. Every place that shows an ad prefers loadedAds and falls back to
 * rubickoAds only when that object reports an ad ready. The back key is gated by showAd and
 * showToast, so a first press may show an ad and a later press exits.
 */
package com.callavex.cricketgames;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prilanor.RbAds;
import com.prilanor.RubickoAds;
import com.prilanor.listener.RubickoBannerListener;
import com.prilanor.listener.RubickoInterstitialListener;
import com.prilanor.utils.RbLogger;
import com.androidsx.rateme.RateMeDialog;

/**
 * Home Activity where HomeActivity layout is added and perform action which are related to home activity
 */
public class HomeActivity extends AppCompatActivity {

    private Button buttonPlay, buttonMore, buttonLike, buttonShare;

    /**
     * Holds the ad passed to onInterstitialAdLoaded and is set back to null on dismissal, so a
     * non-null value means an ad is loaded and not yet shown.
     */
    private RbAds loadedAds;
    private RubickoAds rubickoAds;
    /**
     * showAd turns false once a back press has shown loadedAds, so the next press exits; showToast
     * turns false when that ad is dismissed, which suppresses the delayed exit hint.
     */
    private boolean showAd = true, showToast = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initViews();
        loadInterstitial();
        loadBanner();
        // Tries an ad as soon as the screen opens, using whichever source is ready; if neither is
        // ready, nothing is shown.
        if (loadedAds != null) {
            loadedAds.showAd();
        } else {
            if ((rubickoAds != null) && (rubickoAds.isAdready())) {
                rubickoAds.showInterstitialAd();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        if (showAd) {
            // The dismiss callback here finishes the activity, so closing the back-press ad leaves
            // the screen instead of returning to it.
            rubickoAds.setListener(new RubickoInterstitialListener() {
                @Override
                public void onInterstitialAdLoaded(RbAds rbAds) {

                }

                @Override
                public void onInterstitialDismissed(RbAds rbAds) {
                    showToast = false;
                    HomeActivity.this.finish();
                }

                @Override
                public void onInterstitialAdLoadError(RbAds rbAds) {

                }
            });
            if (loadedAds != null) {
                // If the ad has not been dismissed within 5000 ms, showToast is still true and the
                // hint appears; by then showAd is false, so the next press takes the default back
                // action.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (showToast)
                            Toast.makeText(HomeActivity.this, " Press back again to exit ", Toast.LENGTH_LONG).show();
                    }
                }, 5000);
                showAd = false;
                loadedAds.showAd();
            } else {
                // This path leaves showAd true, so each later back press can again show a ready ad
                // before the default exit is reached.
                if ((rubickoAds != null) && (rubickoAds.isAdready())) {
                    rubickoAds.showInterstitialAd();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * this function will initialize all views
     */
    private void initViews() {
        buttonPlay = findViewById(R.id.buttonPlay);
        buttonMore = findViewById(R.id.buttonMore);
        buttonLike = findViewById(R.id.buttonLike);
        buttonShare = findViewById(R.id.buttonShare);
        //on play click
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The game screen is started first and the ad is requested right after, so the ad
                // is shown as the game opens.
                Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                HomeActivity.this.startActivity(intent);
                if (loadedAds != null) {
                    loadedAds.showAd();
                } else {
                    if ((rubickoAds != null) && (rubickoAds.isAdready())) {
                        rubickoAds.showInterstitialAd();
                    }
                }
            }
        });
        //on more click
        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goIntent = new Intent(Intent.ACTION_VIEW);
                goIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Studio&hl=en"));
                startActivity(goIntent);
            }
        });
        //on like click
        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds the rating dialog from the package name and app name and shows it through
                // the framework fragment manager under the tag rate-dialog.
                RateMeDialog rateMeDialog = new RateMeDialog.Builder(getPackageName(), getString(R.string.app_name))
                        .build();
                // finally, show 'Rate me!' dialog
                rateMeDialog.show(getFragmentManager(), "rate-dialog");
            }
        });
        //on share click
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToALl();
            }
        });
    }

    /**
     * this function will trigger share intent
     */
    private void shareToALl() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The body is share_msg, a space, then a store details link ending in this app's package
        // name, so the link follows whatever package the build uses.
        String shareBody = getString(R.string.share_msg)
                + " "
                + "Download : https://play.google.com/store/apps/details?id="
                + getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied on every focus gain, so the status bar hides again after a
        // dialog, the share chooser or another window has held focus.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * this function load interstitial ad
     */
    private void loadInterstitial() {
        rubickoAds = RubickoAds.init(getApplicationContext());
        rubickoAds.setListener(new RubickoInterstitialListener() {
            @Override
            public void onInterstitialDismissed(RbAds rbAds) {
                // Requests the next ad, through the dismissed ad if one was recorded, otherwise
                // through rubickoAds; clearing loadedAds afterwards makes show calls wait for the
                // next loaded callback.
                if (loadedAds != null) {
                    loadedAds.loadAd();
                } else {
                    rubickoAds.loadAds("interstitial");
                }
                loadedAds = null;
            }

            @Override
            public void onInterstitialAdLoaded(RbAds rbAds) {
                loadedAds = rbAds;
            }

            @Override
            public void onInterstitialAdLoadError(RbAds rbAds) {
                RbLogger.logDebug("taylor", " onError ");
                RbLogger.logDebug("taylor", " onError code ===>");
            }
        });

        // Starts the first load; if it has not finished by the checks in onCreate, those checks
        // show nothing.
        rubickoAds.loadAds("interstitial");
    }

    /**
     * this function load banner ad
     */
    private void loadBanner() {

        // rubickoAds is normally already set by loadInterstitial; it is created here only if
        // loadBanner runs first.
        if (rubickoAds == null) {
            rubickoAds = RubickoAds.init(getApplicationContext());
        }
        rubickoAds.setListener(new RubickoBannerListener() {
            @Override
            public void onBannerLoaded() {
                RbLogger.logInfo("taylor", "onBannerLoaded in activity : ");
            }

            @Override
            public void onBannerLoadError() {

            }
        });
        LinearLayout adContainer = findViewById(R.id.banner_container);

        // Places a small banner under the placement name banner_home inside the banner_container
        // layout from activity_home.
        rubickoAds.setBannerView(RubickoAds.RubickoBannerType.SMALL_BANNER, "banner_home", adContainer);
    }
}
