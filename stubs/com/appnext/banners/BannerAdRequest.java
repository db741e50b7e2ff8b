// Stand-in for AppNext's BannerAdRequest (options of a banner load).
package com.appnext.banners;

public class BannerAdRequest {

    public BannerAdRequest setAutoPlay(boolean autoPlay) {
        return this;
    }
}
