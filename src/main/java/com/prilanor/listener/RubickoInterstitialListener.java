/*
 * Interstitial callbacks for load, load failure and dismissal, each given the RbAds instance
 * concerned.
 */
package com.prilanor.listener;

import com.prilanor.RbAds;

public interface RubickoInterstitialListener {

    void onInterstitialAdLoaded(RbAds rbAds);
    void onInterstitialDismissed(RbAds rbAds);
    void onInterstitialAdLoadError(RbAds rbAds);

}
