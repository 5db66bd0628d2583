package com.dranenex.rayyanstudio;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the address), in least recently used order. Past maxItems the
 * least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onFileDeleted(String key, String path, boolean wasDeleted);
    }

    /** A map that holds nothing, to stand for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheListener cacheListener;
    public StatusListener statusListener;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxItems, CacheListener cacheListener) {
        this.maxItems = maxItems;
        this.cacheListener = cacheListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxItems) return false;
                String path = eldest.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    boolean wasDeleted = new File(path).delete();
                    if (AudioCacheMap.this.cacheListener != null)
                        AudioCacheMap.this.cacheListener.onFileDeleted(eldest.getKey(), path, wasDeleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /** The item of the key, or an empty item when it has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** Tells the status listener when the status changes. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == status) return;
            item.status = status;
        }
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** Where the key's file goes: a file in the cache directory. */
    public String createPath(String key) {
        return new File(getCacheDirectory(), getFileName(key)).getPath();
    }

    /** The name of the key's file: its hash, then the last segment of its address. */
    public String getFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = String.format("%08x", key.hashCode());
        return segment == null ? name : name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The folder of the cached files, in the app's cache (Android's temporary directory). */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized void setError(String key, int error) {
        item(key).error = error;
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    /** Takes the other map's items that this one lacks, or holds uncached where the other has them cached. */
    public synchronized void merge(AudioCacheMap other) {
        for (CacheItem theirs : other.snapshot()) {
            CacheItem ours = items.get(theirs.key);
            if (ours == null || (!ours.cached && theirs.cached)) items.put(theirs.key, theirs);
        }
    }

    private synchronized CacheItem[] snapshot() {
        return items.values().toArray(new CacheItem[0]);
    }

    /** Writes the items to the app's private file of the given name. */
    public void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            CacheItem[] all = snapshot();
            out.writeInt(all.length);
            for (CacheItem item : all) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        } finally {
            in.close();
        }
        return map;
    }
}
