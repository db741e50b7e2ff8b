/*
 * Adapts the Appnext SDK to the shared BaseAds contract. init creates one interstitial for a
 * placement id and registers separate callbacks for loaded, error, closed and opened. The loaded
 * and error callbacks set the inherited isAdLoaded and isAdFailed flags and notify the caller's
 * RbAdListener, tagged APPNEXT. init then calls loadAd, which clears both flags before every
 * request so they describe only the latest attempt. loadBanner independently creates a BannerView
 * per call, places it in the supplied container and reports its load result.
 */
package com.prilanor.appnext;

import android.content.Context;
import android.view.ViewGroup;

import com.prilanor.BaseAds;
import com.prilanor.RbAdListener;
import com.prilanor.RbAdsType;
import com.prilanor.RubickoAds;
import com.prilanor.utils.RbLogger;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextError;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

public class AppNextAds extends BaseAds {
    private static final String TAG = "AppNextAds";
    /**
     * Created in init. Every interstitial method here dereferences it, so init must run first.
     */
    private Interstitial interstitialAd;
    /**
     * Used both for the interstitial and for each banner view created in loadBanner.
     */
    private Context context;

    public AppNextAds(Context context) {
        this.context = context;
    }

    @Override
    public void init(RbAdListener rbAdListener, String placeId) {
        // The placement id is bound at construction, so changing it needs another init call.
        interstitialAd = new Interstitial(context, placeId);
        interstitialAd.setOnAdLoadedCallback(new OnAdLoaded() {
            @Override
            public void adLoaded(String s) {
                RbLogger.logWarn(TAG, "Appnext oonAdLoaded");
                isAdLoaded = true;
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialAdLoaded(RbAdsType.APPNEXT);
                }
            }
        });
        interstitialAd.setOnAdErrorCallback(new OnAdError() {
            @Override
            public void adError(String s) {
                RbLogger.logWarn(TAG, "Appnext onError : " + s);
                isAdFailed = true;
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialLoadError(RbAdsType.APPNEXT);
                }
            }
        });

        interstitialAd.setOnAdClosedCallback(new OnAdClosed() {
            @Override
            public void onAdClosed() {
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialClosed(RbAdsType.APPNEXT);
                }
            }
        });

        // The opened event has an empty handler, so showing an ad sends nothing to RbAdListener.
        interstitialAd.setOnAdOpenedCallback(new OnAdOpened() {
            @Override
            public void adOpened() {

            }
        });
        loadAd();
    }

    @Override
    public void loadAd() {
        // Clearing both flags first means isAdLoaded and isAdLoadFailed return false while a
        // request is pending, until the matching callback sets one of them.
        isAdLoaded = false;
        isAdFailed = false;
        interstitialAd.loadAd();
        // These display settings are applied again on every reload, after the request is issued.
        interstitialAd.setBackButtonCanClose(true);
        interstitialAd.setMute(true);
    }

    @Override
    public void loadBanner(RbAdListener rbAdListener, RubickoAds.RubickoBannerType rubickoBannerType, String placementValue, ViewGroup viewGroup) {
        BannerView smallBannerView = new BannerView(context);

        // A null banner type throws here. MEDIUM_BANNER maps to LARGE_BANNER, BIG_BANNER to
        // MEDIUM_RECTANGLE, and anything else to the standard banner.
        if (rubickoBannerType.equals(RubickoAds.RubickoBannerType.MEDIUM_BANNER)) {
            smallBannerView.setBannerSize(BannerSize.LARGE_BANNER);
        } else if (rubickoBannerType.equals(RubickoAds.RubickoBannerType.BIG_BANNER)) {
            smallBannerView.setBannerSize(BannerSize.MEDIUM_RECTANGLE);
        } else {
            smallBannerView.setBannerSize(BannerSize.BANNER);
        }
        smallBannerView.setPlacementId(placementValue);
        smallBannerView.setBannerListener(new BannerListener() {
            @Override
            public void onAdLoaded(String s) {
                // The superclass handler runs before the event is forwarded, keeping the library's
                // default behaviour.
                super.onAdLoaded(s);
                RbLogger.logWarn(TAG, "AppNext onBanner Loaded ");
                if (rbAdListener != null) {
                    rbAdListener.onBannerLoaded(RbAdsType.APPNEXT);
                }
            }

            @Override
            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
                // Only the error message is logged. The caller receives just the network tag.
                RbLogger.logWarn(TAG, "AppNext onBanner error: " + appnextError.getErrorMessage());
                if (rbAdListener != null) {
                    rbAdListener.onBannerLoadError(RbAdsType.APPNEXT);
                }
            }
        });
        // The listener is set before the view joins the container and before the request, so no
        // load result is missed.
        viewGroup.addView(smallBannerView);
        // Autoplay is switched on for each banner request.
        smallBannerView.loadAd(new BannerAdRequest().setAutoPlay(true));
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
        interstitialAd.showAd();
    }

    @Override
    public boolean isAdReady() {
        // Queries the SDK, so it can differ from isAdLoaded, which only records that a load
        // callback fired.
        return interstitialAd.isAdLoaded();
    }

    @Override
    public void destroy() {

    }
}
