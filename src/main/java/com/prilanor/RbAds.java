/*
 * Contract for a single ad placement: load it, check that it is ready, show it, release it, and
 * report its placement id and RbAdsType.
 */
package com.prilanor;

public interface RbAds {

    void loadAd();

    void showAd();

    boolean isAdReady();

    void destroy();

    String getPlacementId();

    RbAdsType getAdType();
}
