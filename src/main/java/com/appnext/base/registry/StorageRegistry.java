/*
 * Keeps one process-wide registry holding five caches (config, ad, session, report, image), all
 * created together when getInstance is first called and then handed out through the getters.
 */
package com.appnext.base.registry;

import com.appnext.base.registry.cache.ConfigCache;
import com.appnext.base.registry.cache.AdCache;
import com.appnext.base.registry.cache.ReportCache;
import com.appnext.base.registry.cache.ImageCache;
import com.appnext.base.registry.cache.SessionCache;

public class StorageRegistry {

    /**
     * Volatile so that the double-checked locking in getInstance shows other threads a fully built
     * registry.
     */
    private static volatile StorageRegistry instance;

    private ConfigCache configCache;

    private AdCache adCache;

    private SessionCache sessionCache;

    private ReportCache reportCache;

    private ImageCache imageCache;


    /**
     * Checks for null once without the lock, then again inside it, so two racing threads still
     * create only one registry.
     */
    public static StorageRegistry getInstance() {
        if (instance == null) {
            synchronized (StorageRegistry.class) {
                if (instance == null) {
                    instance = new StorageRegistry();
                }
            }
        }
        return instance;
    }

    private StorageRegistry() {
        initCaches();
    }

    /**
     * This is the only place these fields are set, so each getter returns the same cache object
     * for the registry's lifetime.
     */
    private void initCaches() {
        this.configCache = new ConfigCache();
        this.adCache = new AdCache();
        this.sessionCache = new SessionCache();
        this.reportCache = new ReportCache();
        this.imageCache = new ImageCache();
    }

    public ConfigCache getConfigCache() {
        return configCache;
    }

    public AdCache getAdCache() {
        return adCache;
    }

    public SessionCache getSessionCache() {
        return sessionCache;
    }

    public ReportCache getReportCache() {
        return reportCache;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }
}
