/*
 * Callbacks telling a caller whether a banner ad loaded or failed.
 */
package com.prilanor.listener;

public interface RubickoBannerListener {
    void onBannerLoaded();

    void onBannerLoadError();
}
