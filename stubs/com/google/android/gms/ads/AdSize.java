// Stand-in for Google Mobile Ads' (AdMob) AdSize (banner sizes).
package com.google.android.gms.ads;

public enum AdSize {
    BANNER, LARGE_BANNER, MEDIUM_RECTANGLE
}
