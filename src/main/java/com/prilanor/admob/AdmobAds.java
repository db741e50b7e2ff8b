/*
 * Adapts the Google Mobile Ads SDK to the shared BaseAds contract. init builds one interstitial
 * for a placement id and attaches a listener. The listener records load success or failure in the
 * inherited isAdLoaded and isAdFailed flags and forwards each event to the caller's RbAdListener,
 * tagged ADMOB. init then starts the first load. loadBanner builds a new AdView inside the given
 * container on each call and reports only load outcomes.
 */
package com.prilanor.admob;

import android.content.Context;
import android.view.ViewGroup;

import com.prilanor.BaseAds;
import com.prilanor.RbAdListener;
import com.prilanor.RbAdsType;
import com.prilanor.RubickoAds;
import com.prilanor.utils.RbLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobAds extends BaseAds {
    private static final String TAG = "AdmobAds";
    /**
     * Kept for the life of this object and used to build both the interstitial and every banner
     * view.
     */
    private Context context;
    /**
     * Null until init runs. loadAd, showFullScreenAd and isAdReady dereference it, so calling any
     * of them first throws a NullPointerException.
     */
    private InterstitialAd mInterstitialAd;

    public AdmobAds(Context context) {
        this.context = context;
    }

    @Override
    public void init(RbAdListener rbAdListener, String placeId) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(placeId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                RbLogger.logWarn(TAG, "Admob oonAdLoaded");
                // Unlike isAdReady, which asks the SDK, this flag only records that a load
                // callback has fired.
                isAdLoaded = true;
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialAdLoaded(RbAdsType.ADMOB);
                }
            }

            @Override
            public void onAdClosed() {
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialClosed(RbAdsType.ADMOB);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // The integer is the SDK's error code. It is only logged; the caller learns just
                // the network tag.
                RbLogger.logWarn(TAG, "Admob audience onError : " + i);
                isAdFailed = true;
                if (rbAdListener != null) {
                    rbAdListener.onInterstitialLoadError(RbAdsType.ADMOB);
                }
            }
        });
        // The listener is attached above before this first request, so the result of this load
        // reaches it.
        loadAd();
    }

    @Override
    public void loadAd() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void loadBanner(RbAdListener rbAdListener, RubickoAds.RubickoBannerType rubickoBannerType, String placementValue, ViewGroup viewGroup) {
        AdView adView = new AdView(context);

        // A null banner type throws here. Any type other than MEDIUM_BANNER or BIG_BANNER falls
        // back to the standard banner size.
        if (rubickoBannerType.equals(RubickoAds.RubickoBannerType.MEDIUM_BANNER)) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else if (rubickoBannerType.equals(RubickoAds.RubickoBannerType.BIG_BANNER)) {
            adView.setAdSize(AdSize.LARGE_BANNER);
        } else {
            adView.setAdSize(AdSize.BANNER);
        }

        adView.setAdUnitId(placementValue);
        // The view joins the container before the request, so it stays in the layout even if
        // loading fails.
        viewGroup.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                RbLogger.logWarn(TAG, "Admob onBanner Loaded");
                if (rbAdListener != null) {
                    rbAdListener.onBannerLoaded(RbAdsType.ADMOB);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                RbLogger.logWarn(TAG, "Admob onBanner error: " + i);
                if (rbAdListener != null) {
                    rbAdListener.onBannerLoadError(RbAdsType.ADMOB);
                }
            }

        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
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
        mInterstitialAd.show();
    }

    @Override
    public boolean isAdReady() {
        // Reflects the SDK's own loaded state rather than the callback flag.
        return mInterstitialAd.isLoaded();
    }

    @Override
    public void destroy() {

    }
}
