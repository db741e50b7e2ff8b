/*
 * Callbacks reporting interstitial load, load failure and close, and banner load outcomes, each
 * naming the ad network involved.
 */
package com.prilanor;

public interface RbAdListener {

    void onInterstitialAdLoaded(RbAdsType adsType);

    void onInterstitialLoadError(RbAdsType adsType);

    void onInterstitialClosed(RbAdsType adsType);

    void onBannerLoaded(RbAdsType adsType);

    void onBannerLoadError(RbAdsType adsType);


}
