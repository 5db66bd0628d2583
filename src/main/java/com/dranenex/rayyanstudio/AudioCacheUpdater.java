/*
 * Handles only the SET_DOWNLOADED action. It takes the cache registered under
 * AUDIO_CACHE_FILENAME, or else loads that file, or else starts an empty map of the default size,
 * and registers the result. It then marks KEY as cached and DOWNLOADED at PATH and saves the file.
 * It always broadcasts SAVED or ERROR with KEY.
 */
package com.dranenex.rayyanstudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY cached at PATH) in the audio cache file
 * AUDIO_CACHE_FILENAME that it belongs to, saves that file, and answers SAVED with the intent's
 * extras, or ERROR, with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification id, so both kinds of cache job show the same ongoing
        // notification.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without sending a broadcast.
        if (!"com.dranenex.sampledev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.dranenex.sampledev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranenex.sampledev.extra.KEY");
        // The answer stays ERROR unless save succeeds, so an IOException from load or save
        // broadcasts ERROR.
        Intent answer = new Intent("com.dranenex.sampledev.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.cacheFor(filename);
            if (map == null) {
                try {
                    // If the file exists but cannot be read as a cache, this throws to the outer
                    // catch and no map is registered.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                AudioCacheService.registerCache(filename, map);
            }
            // Each setter creates the item if it is missing; adding it can evict the least
            // recently used item and delete that item's file.
            map.setPath(key, intent.getStringExtra("com.dranenex.sampledev.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
            answer = new Intent("com.dranenex.sampledev.AudioCacheUpdater.broadcast.SAVED");
            // The request's extras, PATH and AUDIO_CACHE_FILENAME included, go back with SAVED.
            answer.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after the branch so that ERROR also carries KEY.
        answer.putExtra("com.dranenex.sampledev.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
