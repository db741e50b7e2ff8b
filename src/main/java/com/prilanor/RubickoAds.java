/*
 * Public entry point: a lazily created process-wide instance owns the config manager and the ad
 * factory, and keeps the listener lists the factory notifies. Callers register listeners, call
 * loadAds to set up interstitials for a placement, check isAdready before showInterstitialAd, and
 * call setBannerView to load a banner into a given view.
 */
package com.prilanor;

import android.content.Context;
import android.view.ViewGroup;

import com.prilanor.listener.RubickoBannerListener;
import com.prilanor.listener.RubickoInterstitialListener;
import com.prilanor.utils.RbLogger;

import java.util.ArrayList;
import java.util.List;

public class RubickoAds {

    /**
     * volatile so the double-checked locking in init publishes a fully constructed instance to
     * other threads.
     */
    private static volatile RubickoAds rubickoAds;
    private BaseAds baseAds;
    private RbAdConfigManager adConfigManager;
    private RBAdsFactory rbAdsFactory;
    private Context context;
    private List<RubickoInterstitialListener> rubickoInterstitialListenerList = new ArrayList<>();
    private List<RubickoBannerListener> rubickoBannerListenerList = new ArrayList<>();

    private RubickoAds(Context context) {
        this.context = context;
        adConfigManager = new RbAdConfigManager(context);
        rbAdsFactory = new RBAdsFactory(context, adConfigManager);
    }


    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static RubickoAds init(Context context) {
        if (rubickoAds == null) {
            synchronized (RubickoAds.class) {
                if (rubickoAds == null) {
                    rubickoAds = new RubickoAds(context);
                }
            }
        }
        return rubickoAds;
    }


    /**
     * Duplicates are not checked, so a listener added twice is notified twice; the factory
     * iterates this same list.
     */
    public void setListener(final RubickoInterstitialListener rubickoInterstitialListener) {
        rubickoInterstitialListenerList.add(rubickoInterstitialListener);

    }

    public void removeListener(final RubickoInterstitialListener rubickoInterstitialListener) {
        rubickoInterstitialListenerList.remove(rubickoInterstitialListener);
    }

    public void setListener(final RubickoBannerListener rubickoBannerListener) {
        rubickoBannerListenerList.add(rubickoBannerListener);
    }

    public void removeListener(final RubickoBannerListener rubickoBannerListener) {
        rubickoBannerListenerList.remove(rubickoBannerListener);
    }

    public void removeAllBannerListeners() {

    }

    public void removeAllInterstitialListeners() {

    }


    /**
     * Passes the live listener lists, so listeners added or removed afterwards affect later
     * notifications.
     */
    public void loadAds(final String placementName) {
        rbAdsFactory.init(rubickoInterstitialListenerList, rubickoBannerListenerList, placementName);
    }


    public boolean isAdready() {
        return rbAdsFactory.isAdReady();
    }

    public void showInterstitialAd() {
        RbLogger.logInfo("devuser", " showAd  for available type forcefully");
        rbAdsFactory.showAd();
    }


    public void setBannerView(RubickoBannerType bannerType, String placementName, ViewGroup decorView) {
        rbAdsFactory.setBannerView(rubickoBannerListenerList, bannerType, placementName, decorView);
    }

    public enum RubickoBannerType {
        SMALL_BANNER, MEDIUM_BANNER, BIG_BANNER
    }
}
