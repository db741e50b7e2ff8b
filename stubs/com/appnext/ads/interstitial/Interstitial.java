// Stand-in for AppNext's Interstitial (no ad server here: a load ends in its OnAdError callback, "No Ads").
package com.appnext.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.core.AppnextError;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

public class Interstitial {

    private final String placementId;
    private OnAdError onAdError;

    public Interstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setOnAdLoadedCallback(OnAdLoaded onAdLoaded) {
    }

    public void setOnAdErrorCallback(OnAdError onAdError) {
        this.onAdError = onAdError;
    }

    public void setOnAdClosedCallback(OnAdClosed onAdClosed) {
    }

    public void setOnAdOpenedCallback(OnAdOpened onAdOpened) {
    }

    /**
     * Always ends in the OnAdError callback with NO_ADS, posted to the main thread, so isAdLoaded
     * and showAd never find an ad. AppNext's Interstitial instead fetches an ad and calls
     * OnAdLoaded.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onAdError != null) {
                    onAdError.adError(AppnextError.NO_ADS);
                }
            }
        });
    }

    public void setBackButtonCanClose(boolean backButtonCanClose) {
    }

    public void setMute(boolean mute) {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }
}
