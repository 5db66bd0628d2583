package com.dranenex.rayyanstudio;

/**
 * One entry of the audio cache: an address, where its file lies, and how its download stands.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED }

    public String key;
    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public int error;

    public CacheItem(String key) {
        this.key = key;
    }

    /** An item for no key, answered where a key has no entry. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
