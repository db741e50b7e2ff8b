/*
 * Defines the contract each ad network wrapper implements: init binds a listener and a placement,
 * loadAd fetches an interstitial, showFullScreenAd displays it once isAdReady, and loadBanner
 * fills a ViewGroup.
 */
package com.prilanor;

import android.view.ViewGroup;

public abstract class BaseAds {
    /**
     * Load-state flags shared with subclasses; isAdLoaded and isAdLoadFailed expose them.
     */
    protected boolean isAdLoaded = false;
    protected boolean isAdFailed = false;


    public abstract void init(RbAdListener rbAdListener, String placementName);

    public abstract void loadAd();

    public abstract void showFullScreenAd();

    public abstract boolean isAdReady();

    public abstract void loadBanner(RbAdListener rbAdListener, RubickoAds.RubickoBannerType bannerType,
                                    String placementName, ViewGroup viewGroup);

    public abstract void destroy();


    public abstract boolean isAdLoaded();

    public abstract boolean isAdLoadFailed();
}
