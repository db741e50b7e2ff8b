// Stand-in for AppNext's BannerListener (banner callbacks).
package com.appnext.banners;

import com.appnext.core.AppnextError;

public class BannerListener {

    public void onAdLoaded(String bannerId) {
    }

    public void onError(AppnextError appnextError) {
    }
}
