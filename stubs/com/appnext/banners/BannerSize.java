// Stand-in for AppNext's BannerSize (banner sizes).
package com.appnext.banners;

public enum BannerSize {
    BANNER, LARGE_BANNER, MEDIUM_RECTANGLE
}
