/*
 * Adapts the Facebook Audience Network SDK to the shared BaseAds contract. init builds one
 * interstitial listener, binds it to a new InterstitialAd for a placement id and starts the first
 * load. Load success and failure set the inherited isAdLoaded and isAdFailed flags and are
 * forwarded to the caller's RbAdListener, tagged FAN. loadAd clears both flags before each
 * request. loadBanner creates an AdView of a size chosen from the banner type, adds it to the
 * given container and reports its load result.
 */
package com.prilanor.fb;

import android.content.Context;
import android.view.ViewGroup;

import com.prilanor.BaseAds;
import com.prilanor.RbAdListener;
import com.prilanor.RbAdsType;
import com.prilanor.RubickoAds;
import com.prilanor.utils.RbLogger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FbAds extends BaseAds {
    private static final String TAG = "FbAds";
    /**
     * Public, so code outside this class can reach the interstitial directly. It stays null until
     * init, and the interstitial methods below all dereference it.
     */
    public InterstitialAd interstitialAd;
    private Context context;

    public FbAds(Context context) {
        this.context = context;
    }

    @Override
    public void init(RbAdListener rbAdListener, String placeId) {
        // The listener is built before the ad so it can be passed in right after construction. It
        // captures rbAdListener, which may be null, so each forward checks for null.
        final InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialClosed(RbAdsType.FAN);
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Both the SDK's message and numeric code are logged, but callers get only the
                // network tag.
                RbLogger.logWarn(TAG, "Facebook audience onError : " + adError.getErrorMessage() + " code : " + adError.getErrorCode());
                isAdFailed = true;
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialLoadError(RbAdsType.FAN);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                RbLogger.logWarn(TAG, "Facebook audience oonAdLoaded");
                isAdLoaded = true;
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialAdLoaded(RbAdsType.FAN);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        interstitialAd = new InterstitialAd(context, placeId);
        interstitialAd.setAdListener(adListener);
        loadAd();
    }

    @Override
    public void loadAd() {
        // Resetting first means both flags read false while the request is in flight.
        isAdLoaded = false;
        isAdFailed = false;
        interstitialAd.loadAd();
    }

    @Override
    public void loadBanner(RbAdListener rbAdListener, RubickoAds.RubickoBannerType rubickoBannerType, String placementValue, ViewGroup viewGroup) {
        AdSize adSize;
        if (rubickoBannerType.equals(RubickoAds.RubickoBannerType.MEDIUM_BANNER)) {
            // A null banner type throws here. MEDIUM_BANNER gets the 90-high banner, BIG_BANNER
            // the 250-high rectangle, and any other type the 50-high banner.
            adSize = AdSize.BANNER_HEIGHT_90;
        } else if (rubickoBannerType.equals(RubickoAds.RubickoBannerType.BIG_BANNER)) {
            adSize = AdSize.RECTANGLE_HEIGHT_250;
        } else {
            adSize = AdSize.BANNER_HEIGHT_50;
        }
        // The size is fixed at construction, unlike the setter-based sizing the other networks
        // use.
        AdView smallBanner = new AdView(context, placementValue, adSize);
        // The view is placed in the container before loading, so it stays there even when the load
        // fails.
        viewGroup.addView(smallBanner);
        smallBanner.loadAd();
        smallBanner.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                RbLogger.logWarn(TAG, "Facebook  onBanner error : " + adError.getErrorMessage());
                if (rbAdListener != null) {
                    rbAdListener.onBannerLoadError(RbAdsType.FAN);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                RbLogger.logWarn(TAG, "Facebook onAdLoaded Loaded");
                if (rbAdListener != null) {
                    rbAdListener.onBannerLoaded(RbAdsType.FAN);
                }
            }

            // Click and impression events are received but not passed on to RbAdListener.
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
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
        // Shows whatever the SDK holds. Callers can check isAdReady beforehand to see if an ad is
        // loaded.
        interstitialAd.show();
    }

    @Override
    public boolean isAdReady() {
        // Asks the SDK rather than returning the isAdLoaded flag.
        return interstitialAd.isAdLoaded();
    }

    @Override
    public void destroy() {
    }
}
