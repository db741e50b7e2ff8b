/*
 * Hosts the HTML game in a Cordova web view, reports a game_played event 40 seconds after the
 * screen is created, and preloads an interstitial that may be shown when the user presses back.
 * The back-press handler installs the listener that records loaded ads and finishes the activity
 * once an ad is dismissed, so loadedAds is filled only after a first back press has registered
 * that listener.
 */
package com.callavex.cricketgames;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.prilanor.RbAds;
import com.prilanor.RubickoAds;
import com.prilanor.listener.RubickoInterstitialListener;
import com.prilanor.utils.RbLogger;
import com.lorvinia.mobiruck.MobiruckEvent;
import com.lorvinia.mobiruck.MobiruckSdk;

import org.apache.cordova.CordovaActivity;

/**
 * WebViewActivity class which display HTML games. This Activity extended CordovaActivity
 */
public class WebViewActivity extends CordovaActivity {
    private Handler mobiruckHanlder;
    private RbAds loadedAds;
    private RubickoAds rubickoAds;
    /**
     * Set false after a back press shows loadedAds, so the next back press exits directly.
     */
    private boolean showAd = true;
    private boolean showToast = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // With the cdvStartInBackground extra set true, the task is moved behind other apps while
        // the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // launchUrl is inherited from CordovaActivity and names the start page.
        loadUrl(launchUrl);

        mobiruckHanlder = new Handler();

        // 40 * 1000 is 40000 ms, so the event is logged only after 40 seconds; logEvent ignores
        // event names already flagged as posted.
        mobiruckHanlder.postDelayed(new Runnable() {

            @Override
            public void run() {

                // report that the user has played the game
                MobiruckEvent mbEvent = new MobiruckEvent();
                mbEvent.setEvent("game_played");
                MobiruckSdk.getInstance().logEvent(mbEvent);

            }
        }, 40 * 1000);
        loadRubickoFullScreen();
    }

    /**
     * this function will load interstitial
     */
    private void loadRubickoFullScreen() {
        // No listener is set here; the result of this load reaches loadedAds only through the
        // listener that onBackPressed installs.
        rubickoAds = RubickoAds.init(getApplicationContext());
        rubickoAds.loadAds("interstitial");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onBackPressed() {
        if (showAd) {
            rubickoAds.setListener(new RubickoInterstitialListener() {
                @Override
                public void onInterstitialAdLoaded(RbAds rbAds) {
                    loadedAds = rbAds;
                }

                @Override
                public void onInterstitialDismissed(RbAds rbAds) {
                    // Starts the next load before finishing, reusing the dismissed ad object when
                    // one was recorded.
                    if (loadedAds != null) {
                        loadedAds.loadAd();
                    } else {
                        rubickoAds.loadAds("interstitial");
                    }
                    showToast = false;
                    WebViewActivity.this.finish();
                }

                @Override
                public void onInterstitialAdLoadError(RbAds rbAds) {
                    RbLogger.logDebug("taylor", " onError ");
                    RbLogger.logDebug("taylor", " onError code ===>");
                }
            });

            if (loadedAds != null) {
                showAd = false;
                loadedAds.showAd();
            } else {
                // When loadedAds is null but rubickoAds reports ready, the ad shows and showAd
                // stays true; with no ad at all the default back action runs.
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
}
