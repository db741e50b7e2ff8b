package com.appnext.base.registry.cache;

/**
 * Cache held by the StorageRegistry
 */
public class ReportCache {
}
