package com.dranenex.rayyanstudio;

/**
 * Hears every status change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
