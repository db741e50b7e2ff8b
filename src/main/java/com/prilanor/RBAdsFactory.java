/*
 * Puts several ad network wrappers behind one RbAds facade and receives their callbacks as their
 * RbAdListener. For interstitials, init hands each wrapper its placement value and loadAd requests
 * from all of them. As results arrive, the factory keeps the best-ranked network that has loaded,
 * and announces a load only once that network heads the sorted list of networks still in play, so
 * better-ranked networks get the chance to finish. Banners work one at a time instead: a rank
 * index walks the configured list, and each failure advances it and retries. The listener lists
 * belong to RubickoAds and are held by reference.
 */
package com.prilanor;

import android.content.Context;
import android.view.ViewGroup;

import com.prilanor.appnext.AppNextAds;
import com.prilanor.fb.FbAds;
import com.prilanor.listener.RubickoBannerListener;
import com.prilanor.listener.RubickoInterstitialListener;
import com.prilanor.model.RbNeworks;
import com.prilanor.utils.RbLogger;
import com.prilanor.zedo.ZedoAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class RBAdsFactory implements RbAds, RbAdListener {


    private List<RubickoBannerListener> rubickoBannerListenerList;
    private List<RubickoInterstitialListener> rubickoInterstitialListenerList;
    private RbAds rbAds;
    /**
     * Network whose interstitial is currently chosen for showing; null until a load succeeds in
     * the current cycle.
     */
    private RbAdsType rbAdsType = null;
    private BaseAds admobAds;
    private BaseAds fbAds;
    private BaseAds appNextAds;
    private BaseAds zedoAds;
    private String placementName;

    private RbAdConfigManager rbAdConfigManager;

    /**
     * Index into the config manager's network list for the banner attempt in progress;
     * setBannerView resets it to 0 and each skip or failure increments it.
     */
    private int rank = 0;
    /**
     * Per-cycle copies of the config list and map from which failed interstitial networks are
     * removed, so the config manager's own collections stay untouched; null after init and created
     * on the first interstitial callback.
     */
    private List<RbNeworks> rbNeworksList = null;
    private LinkedHashMap<String, RbNeworks> rbNeworksLinkedHashMap = null;

    private String bannerPlacementName;
    private ViewGroup bannerViewGroup;
    private RubickoAds.RubickoBannerType bannerType;


    /**
     * Builds the FAN, APPNEXT and ZEDO wrappers once; init and loadAd reuse these same instances
     * in every cycle.
     */
    public RBAdsFactory(Context context, RbAdConfigManager rbAdConfigManager) {
        this.rbAdConfigManager = rbAdConfigManager;
        fbAds = new FbAds(context);
        appNextAds = new AppNextAds(context);
        zedoAds = new ZedoAds(context);
    }

    /**
     * Starts a new interstitial cycle by clearing the chosen type and the working copies, so
     * results from the previous cycle cannot affect ranking. It then stores the listener lists and
     * placement and initialises each wrapper with its network-specific placement value; loading
     * itself is started by loadAd.
     */
    public void init(List<RubickoInterstitialListener> rubickoInterstitialListenerList,
                     List<RubickoBannerListener> rubickoBannerListenerList,
                     String placementName) {
        rbAdsType = null;//reset
        rbNeworksList = null;
        rbNeworksLinkedHashMap = null;
        this.rubickoBannerListenerList = rubickoBannerListenerList;
        this.rubickoInterstitialListenerList = rubickoInterstitialListenerList;
        this.placementName = placementName;
        initZedoAds(placementName);
        initFbAds(placementName);
        initAppnextAds(placementName);
    }


    /**
     * Stores the banner request and restarts the priority walk from rank 0; retries triggered by
     * onBannerLoadError reuse these stored values.
     */
    public void setBannerView(List<RubickoBannerListener> rubickoBannerListenerList,
                              RubickoAds.RubickoBannerType bannerType,
                              String bannerPlacementName, ViewGroup decorView) {
        this.rubickoBannerListenerList = rubickoBannerListenerList;
        this.bannerPlacementName = bannerPlacementName;
        this.bannerType = bannerType;
        this.bannerViewGroup = decorView;
        rank = 0;
        loadBannerAsPerPriority();
    }

    /**
     * Tries the banner network at position rank in the config manager's list. ADMOB entries, and
     * FAN or APPNEXT entries with no banner placements, are skipped by incrementing rank and
     * recursing; any other type ends the walk with a load error. Once rank reaches the total
     * network count, listeners get onBannerLoadError. Example: for [ADMOB, FAN with no banners,
     * APPNEXT with banners], rank goes 0, 1, 2 and the APPNEXT banner is requested.
     */
    private void loadBannerAsPerPriority() {
        RbLogger.logInfo("devuser", "RBADSFACTORY loadBannerAsPerPriority rank : " + rank);
        RbLogger.logInfo("devuser", "RBADSFACTORY loadBannerAsPerPriority total : " + rbAdConfigManager.getTotalNetworkCounts());
        if (rank >= rbAdConfigManager.getTotalNetworkCounts()) {
            onBannerLoadError();
        } else {
            // Guards the get below: if rank equals the list size, it is stepped back to the last
            // index instead of reading past the end.
            if (rbAdConfigManager.getRbNeworksList().size() == rank) {
                rank = rank - 1;
            }
            RbNeworks rbNeworks = rbAdConfigManager.getRbNeworksList().get(rank);
            RbLogger.logInfo("devuser", "RBADSFACTORY loadBannerAsPerPriority  : " + rbNeworks.getType());
            // Types are matched case-insensitively against each enum's string value.
            if (rbNeworks.getType().equalsIgnoreCase(RbAdsType.ADMOB.getValue())) {
                // admob banners are skipped, try the next network
                rank++;
                loadBannerAsPerPriority();
            } else if (rbNeworks.getType().equalsIgnoreCase(RbAdsType.APPNEXT.getValue())) {
                if (rbNeworks.getPlacementsBanner() != null && rbNeworks.getPlacementsBanner().size() > 0) {
                    loadAppNextBanner(bannerType, bannerPlacementName, bannerViewGroup);
                } else {
                    rank++;
                    loadBannerAsPerPriority();
                }
            } else if (rbNeworks.getType().equalsIgnoreCase(RbAdsType.FAN.getValue())) {
                if (rbNeworks.getPlacementsBanner() != null && rbNeworks.getPlacementsBanner().size() > 0) {
                    loadFbBanner(bannerType, bannerPlacementName, bannerViewGroup);
                } else {
                    rank++;
                    loadBannerAsPerPriority();
                }
            } else {
                onBannerLoadError();
            }
        }
    }

    private void loadAdmobBanner(RubickoAds.RubickoBannerType bannerType,
                                 String placementName, ViewGroup decorView) {
        String placementValue = rbAdConfigManager.getBannerPlacementValue(RbAdsType.ADMOB.getValue(),
                placementName);
        admobAds.loadBanner(this, bannerType, placementValue, decorView);
    }

    /**
     * Resolves the banner placement value for this network, falling back as
     * getBannerPlacementValue does, and passes this factory as listener so the result returns
     * through onBannerLoaded or onBannerLoadError.
     */
    private void loadFbBanner(RubickoAds.RubickoBannerType bannerType,
                              String placementName, ViewGroup decorView) {
        String placementValue = rbAdConfigManager.getBannerPlacementValue(RbAdsType.FAN.getValue(),
                placementName);
        fbAds.loadBanner(this, bannerType, placementValue, decorView);
    }

    /**
     * Same as loadFbBanner, for the APPNEXT wrapper.
     */
    private void loadAppNextBanner(RubickoAds.RubickoBannerType bannerType,
                                   String placementName, ViewGroup decorView) {
        String placementValue = rbAdConfigManager.getBannerPlacementValue(RbAdsType.APPNEXT.getValue(),
                placementName);
        appNextAds.loadBanner(this, bannerType, placementValue, decorView);
    }

    /**
     * Requests an interstitial from each of the ZEDO, FAN and APPNEXT wrappers; their results come
     * back through the interstitial callbacks below, where ranking picks the one to show.
     */
    @Override
    public void loadAd() {
        zedoAds.loadAd();
        fbAds.loadAd();
        appNextAds.loadAd();
    }


    /**
     * Shows the interstitial of the chosen network; does nothing when no network has loaded in
     * this cycle.
     */
    @Override
    public void showAd() {
        RbLogger.logInfo("devuser", " showAd for type : " + rbAdsType);
        if (rbAdsType == null) {
            return;
        }
        switch (rbAdsType) {
            case ADMOB:
                admobAds.showFullScreenAd();
                break;
            case FAN:
                fbAds.showFullScreenAd();
                break;
            case APPNEXT:
                appNextAds.showFullScreenAd();
                break;
            case ZEDO:
                zedoAds.showFullScreenAd();
            default:
                break;
        }
    }

    /**
     * Delegates readiness to the chosen network's wrapper; false while none is chosen.
     */
    @Override
    public boolean isAdReady() {
        boolean isAdReady = false;
        if (rbAdsType != null) {
            switch (rbAdsType) {
                case ADMOB:
                    isAdReady = admobAds.isAdReady();
                    break;
                case FAN:
                    isAdReady = fbAds.isAdReady();
                    break;
                case APPNEXT:
                    isAdReady = appNextAds.isAdReady();
                    break;
                case ZEDO:
                    isAdReady = zedoAds.isAdReady();
                    break;
                default:
                    break;
            }
        }

        return isAdReady;
    }


    /**
     * Releases the three wrappers built in the constructor.
     */
    @Override
    public void destroy() {
        fbAds.destroy();
        appNextAds.destroy();
        zedoAds.destroy();

    }

    @Override
    public String getPlacementId() {
        return null;

    }

    @Override
    public RbAdsType getAdType() {
        return rbAdsType;
    }


    /**
     * Each interstitial helper notifies every registered listener in list order and passes this
     * factory as the RbAds, so a listener can call isAdReady or showAd on it.
     */
    private void onInterstitialLoaded() {
        for (RubickoInterstitialListener rubickoInterstitialListener : rubickoInterstitialListenerList) {
            rubickoInterstitialListener.onInterstitialAdLoaded(this);
        }
    }

    private void onInterstitialLoadError() {
        for (RubickoInterstitialListener rubickoInterstitialListener : rubickoInterstitialListenerList) {
            rubickoInterstitialListener.onInterstitialAdLoadError(this);
        }
    }

    private void onInterstitialDismissed() {
        for (RubickoInterstitialListener rubickoInterstitialListener : rubickoInterstitialListenerList) {
            rubickoInterstitialListener.onInterstitialDismissed(this);
        }
    }

    /**
     * Banner notifications carry no source argument; they go to the list stored by the latest
     * setBannerView or init.
     */
    private void onBannerLoaded() {
        for (RubickoBannerListener rubickoBannerListener : rubickoBannerListenerList) {
            rubickoBannerListener.onBannerLoaded();
        }

    }

    private void onBannerLoadError() {
        for (RubickoBannerListener rubickoBannerListener : rubickoBannerListenerList) {
            rubickoBannerListener.onBannerLoadError();
        }
    }

    /**
     * Each init helper looks up the interstitial placement value for the requested placement name
     * and hands it to the wrapper together with this factory as listener.
     */
    private void initFbAds(String placementName) {
        String placementValue = rbAdConfigManager.getInterstitialPlacementValue(RbAdsType.FAN.getValue(),
                placementName);
        fbAds.init(this, placementValue);
    }

    private void initAppnextAds(String placementName) {
        String placementValue = rbAdConfigManager.getInterstitialPlacementValue(RbAdsType.APPNEXT.getValue(),
                placementName);
        appNextAds.init(this, placementValue);
    }

    private void initAdmobAds(String placementName) {
        String placementValue = rbAdConfigManager.getInterstitialPlacementValue(RbAdsType.ADMOB.getValue(),
                placementName);
        admobAds.init(this, placementValue);
    }

    private void initZedoAds(String placementName) {
        String placementValue = rbAdConfigManager.getInterstitialPlacementValue(RbAdsType.ZEDO.getValue(),
                placementName);
        zedoAds.init(this, placementValue);
    }

    /**
     * A success from the network at the current rank ends the banner walk.
     */
    @Override
    public void onBannerLoaded(RbAdsType adsType) {
        RbLogger.logInfo("devuser", "RBADSFACTORY onBannerLoaded : " + adsType.getValue());
        handleOnBannerAdLoaded();
    }

    /**
     * Advances to the next network in the list and tries again; the walk ends once rank reaches
     * the total count.
     */
    @Override
    public void onBannerLoadError(RbAdsType adsType) {
        RbLogger.logInfo("devuser", "RBADSFACTORY onBannerLoadError : " + adsType.getValue());
        rank++;
        loadBannerAsPerPriority();
    }

    /**
     * Records a successful load and decides whether to announce it. The new type replaces the
     * stored one unless compareOldWithNew says the stored one keeps priority; listeners are told
     * only if the stored type heads the sorted working list. Example: orders FAN=1, APPNEXT=2, FAN
     * at the head; if APPNEXT loads first it is stored but not announced, and when FAN loads, 2 <
     * 1 is false, so FAN replaces it and, being the head, is announced.
     */
    @Override
    public void onInterstitialAdLoaded(RbAdsType adsType) {
        if (rbNeworksList == null) {
            rbNeworksList = new ArrayList<>(rbAdConfigManager.getRbNeworksList());
        }
        if (rbNeworksLinkedHashMap == null) {
            rbNeworksLinkedHashMap = new LinkedHashMap<>(rbAdConfigManager.getRbNeworksLinkedHashMap());
        }
        RbLogger.logInfo("devuser", " onInterstitialAdLoaded for type : " + adsType.getValue());
        if (rbAdsType != null)
            RbLogger.logInfo("devuser", " onInterstitialAdLoaded for already available type : " + rbAdsType.getValue());
        if (rbAdsType == null) {
            rbAdsType = adsType;
        } else {
            boolean isOlder = compareOldWithNew(rbAdsType, adsType);
            if (!isOlder) {//store higher order
                rbAdsType = adsType;
            }
        }
        if (checkIsMinimum(rbAdsType)) {
            handleOnAdLoaded();
        }
    }

    /**
     * Removes the failed network from both working copies. If none are left, listeners get a load
     * error; otherwise a network that loaded earlier but was waiting may now head the list, so it
     * is re-checked. Example: APPNEXT loaded and was held behind FAN; FAN fails and is removed,
     * APPNEXT becomes the head and listeners are told it loaded.
     */
    @Override
    public void onInterstitialLoadError(RbAdsType adsType) {
        RbLogger.logInfo("devuser", "RBADSFACTORY onInterstitialLoadError : " + adsType.getValue());
        if (rbNeworksLinkedHashMap == null) {
            rbNeworksLinkedHashMap = new LinkedHashMap<>(rbAdConfigManager.getRbNeworksLinkedHashMap());
        }
        if (rbNeworksList == null) {
            rbNeworksList = new ArrayList<>(rbAdConfigManager.getRbNeworksList());
        }

        rbNeworksLinkedHashMap.remove(adsType.getValue());
        // The copy holds the same RbNeworks instances as the config list, so the instance returned
        // by getRbNetwork is found by remove.
        rbNeworksList.remove(rbAdConfigManager.getRbNetwork(adsType.getValue()));
        if (rbNeworksList == null || rbNeworksList.size() == 0) {
            handleOnError();
        } else {
            if (rbAdsType != null) {
                RbLogger.logInfo("devuser", "RBADSFACTORY onInterstitialLoadError  so check for previous one : " + rbAdsType.getValue());
            }
            if (rbAdsType != null && checkIsMinimum(rbAdsType)) {
                RbLogger.logInfo("devuser", "RBADSFACTORY onInterstitialLoadError  so check for previous one and load add for : " + rbAdsType.getValue());
                handleOnAdLoaded();
            }

        }
    }

    /**
     * Makes the closed network the chosen type, then forwards the dismissal to the interstitial
     * listeners.
     */
    @Override
    public void onInterstitialClosed(RbAdsType rbAdsType) {
        this.rbAdsType = rbAdsType;
        onInterstitialDismissed();
    }

    /**
     * These helpers are synchronized on the factory, so listener notifications triggered from
     * different threads run one batch at a time.
     */
    private synchronized void handleOnError() {
        onInterstitialLoadError();
    }

    private synchronized void handleOnAdLoaded() {
        onInterstitialLoaded();
    }

    private synchronized void handleOnBannerAdLoaded() {
        onBannerLoaded();
    }

    private synchronized void handleOnBannerLoadError() {
        onBannerLoadError();
    }

    /**
     * True only when both types are in the working map and the old one's order is strictly
     * smaller, meaning the old type keeps priority. Equal orders, or a type missing from the map,
     * for example one removed after a failure, give false, so the caller switches to the new type.
     */
    public boolean compareOldWithNew(RbAdsType oldRbAdsType, RbAdsType newRbAdsType) {
        boolean isOlder = false;
        RbNeworks old = rbNeworksLinkedHashMap.get(oldRbAdsType.getValue());
        RbNeworks newWork = rbNeworksLinkedHashMap.get(newRbAdsType.getValue());

        if (old != null && newWork != null && old.getOrder() < newWork.getOrder()) {//lower value higher order
            RbLogger.logInfo("devuser", "RBADSFACTORY compareOldWithNew true .So old type is assignedz\u2248");
            isOlder = true;
        }
        return isOlder;
    }


    /**
     * Sorts the working list in place by RbNeworks' natural ordering and reports whether its first
     * entry has the given type, ignoring case; an empty list gives false. Both callers create the
     * working list before calling, so it is non-null here.
     */
    public boolean checkIsMinimum(RbAdsType rbAdsType) {
        Collections.sort(rbNeworksList);
        for (RbNeworks rbNeworks : rbNeworksList) {
            RbLogger.logInfo("devuser", "checkIsMinimum sorted type  : " + rbNeworks.getType());
        }
        boolean isLoad = false;

        if (rbNeworksList.size() == 0) {
            isLoad = false;
        } else {
            RbLogger.logInfo("devuser", "checkIsMinimum for type  : " + rbAdsType.getValue());
            RbLogger.logInfo("devuser", " Current Minimum Is : " + rbNeworksList.get(0).getType());
            if (rbNeworksList.get(0) != null && rbNeworksList.get(0).getType() != null
                    && rbNeworksList.get(0).getType().equalsIgnoreCase(rbAdsType.getValue())) {
                RbLogger.logInfo("devuser", "checkIsMinimum matched  : " + rbAdsType.getValue());
                isLoad = true;
            }
        }
        return isLoad;
    }
}
