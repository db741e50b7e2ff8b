/*
 * Adapts an interstitial SDK driven through static calls to the BaseAds contract. init registers a
 * callback object with the place id and context, then calls loadAd, which clears the loaded and
 * failed flags before requesting a new ad. Callbacks set those inherited flags and forward load,
 * close and error events to the listener tagged RbAdsType.ZEDO, while the other callbacks only
 * log. Banners are never loaded: loadBanner reports a banner load error at once.
 */
package com.prilanor.zedo;

import android.content.Context;
import android.view.ViewGroup;

import com.prilanor.BaseAds;
import com.prilanor.RbAdListener;
import com.prilanor.RbAdsType;
import com.prilanor.RubickoAds;
import com.prilanor.utils.RbLogger;
import com.garlalin.watchandengagesdk.ZedoWatchAndEngage;
import com.garlalin.watchandengagesdk.listener.AdBehavior;

public class ZedoAds extends BaseAds {

    private static final String TAG = "ZedoAds";
    /**
     * Kept because every SDK call below takes it.
     */
    private Context context;

    public ZedoAds(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void init(final RbAdListener rbAdListener, String placeId) {
        // Callbacks are registered here, before the load request that follows.
        ZedoWatchAndEngage.initialize(placeId, new AdBehavior() {
            @Override
            public void onAdLoaded() {
                RbLogger.logDebug("devon", "zedo onInterstitialAdLoaded  ");
                // isAdLoaded later returns this flag, not a live SDK query.
                isAdLoaded = true;
                if (rbAdListener!=null){
                    rbAdListener.onInterstitialAdLoaded(RbAdsType.ZEDO);
                }
            }

            @Override
            public void onAdOpened() {
                RbLogger.logDebug("devon", "zedo  onAdOpened  ");
            }

            @Override
            public void onVideoStarted() {
                RbLogger.logDebug("devon", "zedo  onVideoStarted  ");
            }

            @Override
            public void onAdClicked() {
                RbLogger.logDebug("devon", "zedo  onAdClicked  ");
            }

            @Override
            public void onAdLeftApplication() {
                RbLogger.logDebug("devon", "zedo  onAdLeftApplication  ");

            }

            @Override
            public void onRewarded() {
                RbLogger.logDebug("devon", "zedo  onRewarded  ");
            }

            @Override
            public void onAdClosed() {
                RbLogger.logDebug("devon", "zedo  onAdClosed  ");
                // Among display events only closing reaches the listener; opening, clicks, video
                // progress and rewards are just logged.
                if (rbAdListener!=null){
                    rbAdListener.onInterstitialClosed(RbAdsType.ZEDO);
                }
            }

            @Override
            public void onError() {
                RbLogger.logDebug("devon", "zedo  onError  ");
                // SDK errors and initialization failures set the same flag and send the same
                // interstitial load error, so the listener cannot tell them apart.
                isAdFailed = true;
                if (rbAdListener!=null){
                    rbAdListener.onInterstitialLoadError(RbAdsType.ZEDO);
                }
            }

            @Override
            public void onInitialized() {
                RbLogger.logDebug("devon", "zedo  onInitialized  ");
            }

            @Override
            public void onInitializationFailed() {
                RbLogger.logDebug("devon", "zedo  onInitializationFailed  ");
                isAdFailed = true;
                if (rbAdListener!=null){
                    rbAdListener.onInterstitialLoadError(RbAdsType.ZEDO);
                }
            }

            @Override
            public void onAdOpportunityExists() {
                RbLogger.logDebug("devon", "zedo  onAdOpportunityExists  ");
            }

            @Override
            public void onVideoComplete() {
                RbLogger.logDebug("devon", "zedo  onVideoComplete  ");
            }
        }, context);
        // The load is requested as soon as initialize returns, without waiting for onInitialized.
        loadAd();
    }


    @Override
    public void loadAd() {
        // Both flags are cleared so a result from an earlier attempt is not reported while the new
        // load is pending.
        isAdLoaded = false;
        isAdFailed = false;
        ZedoWatchAndEngage.loadAd(context);
    }

    @Override
    public void loadBanner(RbAdListener rbAdListener, RubickoAds.RubickoBannerType bannerType, String placementValue, ViewGroup parentView) {
        // Reports failure straight away, so callers can move on to another network.
        if (rbAdListener!=null){
            rbAdListener.onBannerLoadError(RbAdsType.ZEDO);
        }
    }

    @Override
    public boolean isAdLoaded() {
        return isAdLoaded;
    }

    @Override
    public boolean isAdLoadFailed() {
        return isAdFailed;
    }

    @Override
    public void showFullScreenAd() {
        ZedoWatchAndEngage.showAd(context);
    }

    /**
     * Queries the SDK directly, so it can disagree with isAdLoaded, which reflects only the last
     * callback.
     */
    @Override
    public boolean isAdReady() {
        return ZedoWatchAndEngage.isAdAvailable();
    }

    @Override
    public void destroy() {

    }


}
