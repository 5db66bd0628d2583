/*
 * Keeps one active in-memory AudioCacheMap of audio entries keyed by source URI, and drives
 * downloads, saves and loads through other services, whose results come back as local broadcasts.
 * download() raises a foreground notification, counts it, records the key as pending and starts
 * FileDownloader; FileDownloaderReceiver updates the entry, re-broadcasts the outcome and, once
 * the count falls to zero, saves if anything changed and leaves the foreground. Saves and loads go
 * to AudioCacheSaver and AudioCacheLoader, and their receivers act only on replies for the file
 * name in flight. The static sCaches registry lets maps be found by cache file name, and
 * timestamps decide whether the active map still needs saving.
 */
package com.dranenex.rayyanstudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the actions in onStartCommand, and as a bound service,
 * whose clients call the public methods directly through the LocalBinder.
 */
public class AudioCacheService extends Service implements CacheEventSource {

    /**
     * Passed as the first constructor argument to each AudioCacheMap created here: the field
     * initializer, switchCache and onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Builds the builder once and reuses it, so the foreground notification from download() and
     * the PROGRESS updates all change the same builder. Channel id "audio_cache" must match the
     * channel created in onCreate on Android O and later. setOnlyAlertOnce keeps repeated progress
     * notifications from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (mNotifBuilder == null) {
            mNotifBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            mNotifBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return mNotifBuilder;
    }

    /**
     * Called once per queued download. Each call adds one to mCurrentDownloadsCount and reuses the
     * same notification id, so the notification is replaced, not added. The receivers take one off
     * for each finished pending download, and stopForeground(true) removes the notification when
     * the count reaches zero.
     */
    private void showForegroundNotification(Notification notification) {
        mCurrentDownloadsCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registry of maps by cache file name, shared by all service instances in the process. It
     * stays null until the first registerCache call, so cacheFor returns null until then.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Set to mSaveStartedAt when the saver reports SAVED, not to the time the reply arrives.
     */
    private long mLastSavedAt;
    /**
     * Updated by the status proxy and by completed loads and merges; isDirty compares it with
     * mLastSavedAt.
     */
    private long mLastChangedAt;
    /**
     * Taken in saveCache just before the saver starts.
     */
    private long mSaveStartedAt;

    private FileDownloaderReceiver mFileDownloaderReceiver;
    private AudioCacheSaverReceiver mAudioCacheSaverReceiver;
    private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;
    private AudioCacheUpdaterReceiver mAudioCacheUpdaterReceiver;

    private NotificationCompat.Builder mNotifBuilder;
    private NotificationManager mNotifManager;
    private StatusListener mStatusListener;
    /**
     * Keys of downloads this service is waiting on. It is null when empty: each removal that
     * empties it sets it back to null, and isPending treats null as "nothing pending".
     */
    private Set<String> mCurrentDownloads;
    /**
     * Goes up only in showForegroundNotification, while addPending also runs for DOWNLOADING
     * broadcasts, so this count can differ from the size of mCurrentDownloads. Each decrement is
     * clamped so it does not stay below zero.
     */
    private int mCurrentDownloadsCount;
    /**
     * Name of the file being loaded, or empty. loadFile drops a second request for the same name,
     * and loader replies for other names are not acted on.
     */
    private String mLoadingFile;
    /**
     * Name of the file being saved, or empty. saveCache drops a second request for the same name,
     * and saver replies for other names are ignored.
     */
    private String mSavingFile;

    /**
     * An empty or null name is ignored. A null map removes the entry, so registerCache("a", null)
     * unregisters "a". A second put for the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (sCaches == null) sCaches = new ConcurrentHashMap<>();
        if (sCaches == null) return;
        if (map != null) sCaches.put(filename, map);
        else sCaches.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap cacheFor(String filename) {
        if (filename != null && filename.length() > 0 && sCaches != null)
            return sCaches.get(filename);
        return null;
    }

    /**
     * Turns deletion results from the active map into a DELETED broadcast, or an ERROR broadcast
     * whose message names the path. It is a field so it can be attached again to each map that
     * becomes active, in switchCache and in the merge path.
     */
    private AudioCacheMap.CacheListener mAudioCacheMapListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean wasDeleted) {
            if (wasDeleted) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Made at construction. onCreate replaces it only if it is null or AudioCacheMap.EMPTY, then
     * attaches the status proxy.
     */
    private AudioCacheMap mAudioCache = new AudioCacheMap(defaultCacheSize(), mAudioCacheMapListener);

    /**
     * Attached as statusListener to each map that becomes active. Every status change stamps
     * mLastChangedAt, which makes isDirty true, then goes out as a STATUS_CHANGE broadcast and is
     * passed to the external listener if one is set.
     */
    private StatusListener mStatusListenerProxy = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus status) {
            // broadcast change
            mLastChangedAt = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant's name, so a receiver can turn it back with
            // CacheItem.CacheStatus.valueOf.
            intent.putExtra("com.dranenex.sampledev.extra.STATUS", status.name());
            intent.putExtra("com.dranenex.sampledev.extra.FILE", url);
            mBroadcastManager.sendBroadcast(intent);

            if (mStatusListener != null) {
                mStatusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * True only when a change was recorded after the last confirmed save started. Both stamps start
     * at 0, so a fresh service is not dirty.
     */
    private boolean isDirty() {
        // Example: a save starts at 1000 ms and a status change happens at 1500 ms; when SAVED
        // arrives, mLastSavedAt becomes 1000, so 1500 > 1000 and the map is still dirty.
        return mLastChangedAt > mLastSavedAt;
    }

    /**
     * Writes a flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * name. mergeCacheFile reads the same key and skips the file. apply() writes asynchronously,
     * and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        String prefName = "notfound_" + filename;
        editor.putBoolean(prefName, true);
        editor.apply();
    }

    /**
     * The DELETED, DOWNLOADED and ALREADY_IN_CACHE broadcasts all carry the entry key as FROM_URI
     * and the local file path as TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenex.sampledev.extra.FROM_URI", key);
        intent.putExtra("com.dranenex.sampledev.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenex.sampledev.extra.FROM_URI", key);
        intent.putExtra("com.dranenex.sampledev.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenex.sampledev.extra.FROM_URI", key);
        intent.putExtra("com.dranenex.sampledev.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as an empty string, so receivers cannot tie this error to a key;
     * broadcastErrorMessage carries both the key and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenex.sampledev.extra.FILE", "");
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenex.sampledev.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranenex.sampledev.extra.FILE", key);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED and LOADED carry the cache file name as FILENAME, not an entry key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenex.sampledev.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranenex.sampledev.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the cache file the active map belongs to; it is empty until switchCache runs. It is
     * sent with each download and cancel, so downloader replies can be matched with handleNow.
     */
    private String mCurrentFile = "";
    /**
     * File to load once the current save ends. Each saver reply that clears mSavingFile loads it
     * if it is non-empty and then clears it.
     */
    private String mPendingLoad = "";

    /**
     * Handles FileDownloader broadcasts. One is acted on when it names the current cache file or
     * when its key is in the active map; a DOWNLOADED reply for another cache file is also handed
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.AUDIO_CACHE_FILENAME");
            // True only when the reply names the current cache file; a missing name makes it
            // false, so the key must then be in the active map.
            boolean handleNow = filename != null && filename.equals(mCurrentFile);

            // A DOWNLOADING reply puts the key back in the pending set without touching the
            // counter, then sends the service's own DOWNLOADING broadcast with the same key and
            // path.
            if ("com.dranenex.sampledev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dranenex.sampledev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (handleNow || mAudioCache.containsKey(key))) {
                    final String path = intent.getStringExtra("com.dranenex.sampledev.extra.TO_PATH");
                    mAudioCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(key);

                    Intent status_intent = new Intent();
                    status_intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.DOWNLOADING");
                    status_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    status_intent.putExtra("com.dranenex.sampledev.extra.FROM_URI", key);
                    status_intent.putExtra("com.dranenex.sampledev.extra.TO_PATH", path);
                    mBroadcastManager.sendBroadcast(status_intent);
                }
            }

            if ("com.dranenex.sampledev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dranenex.sampledev.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (handleNow || mAudioCache.containsKey(key)) {
                        final String path = intent.getStringExtra("com.dranenex.sampledev.extra.TO_PATH");
                        // The entry is marked cached before its status becomes DOWNLOADED.
                        mAudioCache.setCached(key, true);
                        mAudioCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // The PendingIntent given to download() arrives in the reply's extras. A
                        // cancelled intent is ignored and does not stop the rest of the handling.
                        boolean autoplay = intent.getBooleanExtra("com.dranenex.sampledev.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.dranenex.sampledev.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try { playIntent.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Read before the key is removed from the set, since isPending would be
                        // false afterwards. A reply for the current file counts as pending even if
                        // the key was never added.
                        boolean wasPending = handleNow || isPending(key);
                        if (mCurrentDownloads != null) {
                            mCurrentDownloads.remove(key);
                            if (mCurrentDownloads.isEmpty()) mCurrentDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Example: two downloads are queued, so the count is 2. The first
                        // DOWNLOADED makes it 1 and the notification stays; the second makes it 0,
                        // which saves the current file if it is dirty and removes the
                        // notification.
                        if (wasPending) {
                            mCurrentDownloadsCount--;
                            if (mCurrentDownloadsCount <= 0) {
                                mCurrentDownloadsCount = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!handleNow) {
                        // This runs even if the block above also handled the key through
                        // containsKey. Forwarding needs a non-empty cache file name, key and path;
                        // without any of them nothing is forwarded.
                        final String to_path = intent.getStringExtra("com.dranenex.sampledev.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && to_path != null && to_path.length() > 0) {
                            Intent updaterIntent = new Intent("com.dranenex.sampledev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras are copied first, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and the three putExtra calls after it override any
                            // extras with the same names.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dranenex.sampledev.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dranenex.sampledev.extra.KEY", key);
                            updaterIntent.putExtra("com.dranenex.sampledev.extra.PATH", to_path);
                            // Started with startForegroundService, which on Android O and later
                            // requires AudioCacheUpdater to call startForeground soon after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.dranenex.sampledev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.dranenex.sampledev.extra.FROM_URI");
                // Progress only updates the notification; it changes nothing in the map.
                if (from != null && from.length() > 0 && (handleNow || mAudioCache.containsKey(from))) {
                    long so_far = intent.getLongExtra("com.dranenex.sampledev.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dranenex.sampledev.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dranenex.sampledev.extra.TO_PATH");
                    if (path != null) {
                        // Keeps only the last path part for the notification text:
                        // "/data/cache/track.mp3" becomes "track.mp3". A backslash is used only
                        // when there is no forward slash, and a path with neither is shown whole.
                        int separatorIdx = path.lastIndexOf('/');
                        if (separatorIdx < 0) separatorIdx = path.lastIndexOf('\\');
                        if (separatorIdx >= 0) path = path.substring(separatorIdx + 1);
                    }
                    else path = "";

                    NotificationCompat.Builder notifBuilder = getNotificationBuilder();
                    Notification progressNotif = notifBuilder
                            .setContentText(path)
                            .setProgress((int) total, (int) so_far, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the content of the
                    // foreground notification.
                    mNotifManager.notify(R.id.audio_download_notification, progressNotif);
                }
            }

            else if ("com.dranenex.sampledev.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.dranenex.sampledev.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (handleNow || mAudioCache.containsKey(from)) {
                        // Uses the sender's message if one is non-empty, otherwise the generic
                        // ERROR without a key. The pending and count handling is the same as for
                        // DOWNLOADED.
                        mAudioCache.setStatus(from, CacheItem.CacheStatus.ERROR);

                        String msg = intent.getStringExtra("com.dranenex.sampledev.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(from, msg);
                        } else {
                            broadcastError();
                        }

                        boolean wasPending = handleNow || isPending(from);
                        if (mCurrentDownloads != null) {
                            mCurrentDownloads.remove(from);
                            if (mCurrentDownloads.isEmpty()) mCurrentDownloads = null;
                        }
                        if (wasPending) {
                            mCurrentDownloadsCount--;
                            if (mCurrentDownloadsCount <= 0) {
                                mCurrentDownloadsCount = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                }
            }

            else if ("com.dranenex.sampledev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.dranenex.sampledev.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (handleNow || mAudioCache.containsKey(from)) {
                        // No cancel broadcast is sent here: the status proxy's STATUS_CHANGE with
                        // CANCELLED is the only notice. The pending and count handling is the same
                        // as for DOWNLOADED.
                        mAudioCache.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                        boolean wasPending = handleNow || isPending(from);
                        if (mCurrentDownloads != null) {
                            mCurrentDownloads.remove(from);
                            if (mCurrentDownloads.isEmpty()) mCurrentDownloads = null;
                        }
                        if (wasPending) {
                            mCurrentDownloadsCount--;
                            if (mCurrentDownloadsCount <= 0) {
                                mCurrentDownloadsCount = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each outcome (SAVED, CANCELLED, ERROR) for the file in mSavingFile clears it, so saveCache
     * will accept that name again, and then starts any load waiting in mPendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranenex.sampledev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFile)) {
                    // The save is stamped with the time it started. A change stamped after that
                    // may have missed the file, so isDirty() stays true for it.
                    mLastSavedAt = mSaveStartedAt;

                    // Sends the service's own SAVED broadcast with the file name after the save
                    // stamp is recorded.
                    Intent status_intent = new Intent();
                    status_intent.setAction("com.dranenex.sampledev.AudioCache.broadcast.SAVED");
                    status_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    status_intent.putExtra("com.dranenex.sampledev.extra.FILENAME", filename);
                    mBroadcastManager.sendBroadcast(status_intent);
                    mSavingFile = "";

                    // Started only after mSavingFile is cleared.
                    if (mPendingLoad != null && mPendingLoad.length() > 0) {
                        loadFile(mPendingLoad);
                        mPendingLoad = "";
                    }
                }
            }

            else if ("com.dranenex.sampledev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFile)) {
                    broadcastCancelled(filename);
                    mSavingFile = "";

                    if (mPendingLoad != null && mPendingLoad.length() > 0) {
                        loadFile(mPendingLoad);
                        mPendingLoad = "";
                    }
                }
            }

            else if ("com.dranenex.sampledev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFile)) {
                    broadcastError();
                    mSavingFile = "";

                    if (mPendingLoad != null && mPendingLoad.length() > 0) {
                        loadFile(mPendingLoad);
                        mPendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Ordinary loads are acted on only for the current file;
     * replies flagged MERGE_AND_DELETE come from mergeCacheFile and fold another file's entries
     * into the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranenex.sampledev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                // Merge path: the map registered under the loaded file's name takes in the active
                // map's entries, becomes the active map, and is registered under mCurrentFile. The
                // loaded file is then deleted, flagged not found and removed from the registry, so
                // the merged map remains registered only under the current name.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranenex.sampledev.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean handled = false;
                    // A merge reply for the current file does nothing; nothing is broadcast.
                    if (filename != null && filename.length() > 0 && (!filename.equals(mCurrentFile))) {
                        AudioCacheMap map = cacheFor(filename);
                        if (map != null) {
                            if (map != null) {
                                map.cacheListener = mAudioCacheMapListener;
                                map.statusListener = mStatusListenerProxy;
                                if (map != mAudioCache && mAudioCache != null) {
                                    map.merge(mAudioCache);
                                }
                                mAudioCache = map;
                                registerCache(mCurrentFile, mAudioCache);
                            }


                            // getFileStreamPath gives the file of that name in the app's private
                            // files directory.
                            File file = getFileStreamPath(filename);
                            final String file_path  = file.getAbsolutePath();

                            // delete the merged cache file; the result is ignored
                            if (file.exists()) {
                                // The delete result is passed to an empty callback, so a failed
                                // delete has no effect here.
                                CacheFileChecker file_checker = new CacheFileChecker(new CacheFileChecker.FileCheckListener() {
                                    @Override
                                    public void onFinished(boolean wasDeleted) {
                                    }
                                });
                                file_checker.execute(file_path);
                            }

                            // The flag keeps mergeCacheFile from asking for this file again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0) {
                                if (sCaches != null) sCaches.remove(filename);
                            }

                            handled = true;
                        }
                    }

                    if (handled) {
                        // Stamping a change makes the merged map dirty, so the next
                        // persistIfChanged writes it to the current file.
                        mLastChangedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // If nothing is registered under the name, switchCache makes a fresh map and
                    // calls loadFile, which does nothing here because mLoadingFile still holds
                    // this name; it is cleared only afterwards. A LOADED reply for another name
                    // leaves mLoadingFile as it is.
                    if (filename.equals(mCurrentFile)) {
                        switchCache(filename, true);

                        if (filename.equals(mPendingLoad)) mPendingLoad = "";
                        mLastChangedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        mLoadingFile = "";
                    }
                }
            }

            else if ("com.dranenex.sampledev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
                if (filename != null && filename.equals(mLoadingFile)) {
                    broadcastCancelled(filename);
                    mLoadingFile = "";
                }
            }

            else if ("com.dranenex.sampledev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranenex.sampledev.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (mergeAndDelete) return;

                if (filename != null && filename.equals(mLoadingFile)) {
                    broadcastError();
                    mLoadingFile = "";
                }
            }

            else if ("com.dranenex.sampledev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranenex.sampledev.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged so later mergeCacheFile calls skip it. A missing
                // ordinary load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(mLoadingFile)) {
                    broadcastError();
                    mLoadingFile = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which writes downloads for cache files other than
     * the current one. Only SAVED sends DOWNLOADED; CANCELLED and ERROR only clear pending state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranenex.sampledev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dranenex.sampledev.extra.KEY");
                if (key == null || key.length() <= 0) return;

                final String path = intent.getStringExtra("com.dranenex.sampledev.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.dranenex.sampledev.extra.AUTOPLAY", false);
                // Autoplay runs here because downloads forwarded to the updater skip the autoplay
                // step in FileDownloaderReceiver for the current file.
                if (autoplay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.dranenex.sampledev.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try { playIntent.send(); } catch (PendingIntent.CanceledException e) { }
                    }
                }

                // DOWNLOADED is broadcast either way; only a pending key also takes one off the
                // counter, which can end the foreground state.
                boolean wasPending = isPending(key);
                if (wasPending) {
                    if (mCurrentDownloads != null) {
                        mCurrentDownloads.remove(key);
                        if (mCurrentDownloads.isEmpty()) mCurrentDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    mCurrentDownloadsCount--;
                    if (mCurrentDownloadsCount <= 0) {
                        mCurrentDownloadsCount = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.dranenex.sampledev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dranenex.sampledev.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // Clears the pending entry and the count with no broadcast, following the same
                // rules as SAVED.
                if (isPending(key)) {
                    if (mCurrentDownloads != null) {
                        mCurrentDownloads.remove(key);
                        if (mCurrentDownloads.isEmpty()) mCurrentDownloads = null;
                    }

                    mCurrentDownloadsCount--;
                    if (mCurrentDownloadsCount <= 0) {
                        mCurrentDownloadsCount = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dranenex.sampledev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dranenex.sampledev.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (isPending(key)) {
                    if (mCurrentDownloads != null) {
                        mCurrentDownloads.remove(key);
                        if (mCurrentDownloads.isEmpty()) mCurrentDownloads = null;
                    }

                    mCurrentDownloadsCount--;
                    if (mCurrentDownloadsCount <= 0) {
                        mCurrentDownloadsCount = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only one save is tracked. A request for the name already being saved is dropped, while a
     * save of another name replaces mSavingFile, so a later reply for the earlier name is ignored.
     * The intent carries only the file name; the map is registered under that name just before.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(mSavingFile)) return;

        Intent save_intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        save_intent.putExtra("com.dranenex.sampledev.extra.FILENAME", filename);
        mSavingFile = filename;
        // Taken before the saver starts, so a change made while the save runs counts as after it.
        mSaveStartedAt = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, save_intent);
    }

    // saves the current cache if it changed since the last save
    private void persistIfChanged() {
        // With no cache file chosen, mCurrentFile is empty and saveCache returns without saving.
        if (isDirty()) {
            saveFile(mCurrentFile);
        }
    }

    /**
     * If no map is registered under the name, a fresh one is made, registered and filled by a load
     * that runs in the background. Otherwise the registered map gets this service's listeners and,
     * when merge is true, the entries of the old active map. mCurrentFile is set last, before any
     * loader reply arrives.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = cacheFor(filename);
        if (map == null) {
            mAudioCache = new AudioCacheMap(defaultCacheSize(), mAudioCacheMapListener);
            mAudioCache.statusListener = mStatusListenerProxy;
            registerCache(filename, mAudioCache);
            loadFile(filename);
        } else {
            map.cacheListener = mAudioCacheMapListener;
            map.statusListener = mStatusListenerProxy;
            if (merge && mAudioCache != null && map != mAudioCache) map.merge(mAudioCache);
            mAudioCache = map;
        }
        mCurrentFile = filename;
    }

    /**
     * Returns true if the key is already pending, already cached with its file on disk, or has
     * just been queued. It returns false for a null or empty key, with no map, or when offline.
     * Example: a cached key whose file was deleted falls through to a new download.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(key)) return true;

        if (mAudioCache != null && key != null && key.length() > 0) {
            // check cached version
            boolean already_in_cache = false;

            // overwrite skips this check, so the entry is downloaded again even if its file
            // exists.
            if (!overwrite && mAudioCache.isCached(key)) {
                String path = mAudioCache.getPath(key);
                File path_file = new File(path);
                already_in_cache = path_file.exists();
                if (already_in_cache) {
                    mAudioCache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // When offline nothing is queued and the call returns false. Only a queued download
            // shows the foreground notification and counts in mCurrentDownloadsCount.
            if (NetworkChecker.isConnected()) {
                // Shown before FileDownloader starts, so progress broadcasts find the foreground
                // notification in place.
                NotificationCompat.Builder notifBuilder = getNotificationBuilder();
                Notification progressNotif = notifBuilder
                        .setContentText("")
                        .build();
                showForegroundNotification(progressNotif);

                mAudioCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

                // The result of mkdirs is not checked; it also returns false when the directory
                // already exists.
                File cache_directory = new File(mAudioCache.getCacheDirectory());
                cache_directory.mkdirs();

                // pick a path for the cache item
                String cached_path = mAudioCache.createPath(key);
                mAudioCache.setPath(key, cached_path);

                // start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dranenex.sampledev.extra.FROM_URI", key);
                intent.putExtra("com.dranenex.sampledev.extra.TO_PATH", mAudioCache.getPath(key));
                intent.putExtra("com.dranenex.sampledev.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dranenex.sampledev.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver match the reply by file name; if the cache has
                // switched by then, the reply goes to AudioCacheUpdater.
                intent.putExtra("com.dranenex.sampledev.extra.AUDIO_CACHE_FILENAME", mCurrentFile);
                intent.putExtra("com.dranenex.sampledev.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) intent.putExtra("com.dranenex.sampledev.extra.AUTOPLAY_INTENT", playIntent);
                intent.putExtra("com.dranenex.sampledev.extra.OVERWRITE", false);

                // Asks for audio through the Accept header and lists text/html as a type the
                // downloader must not accept.
                ArrayList<String> bad_mime_types = new ArrayList<>();
                bad_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.dranenex.sampledev.extra.UNACCEPTABLE_MIME_TYPES", bad_mime_types);

                startService(intent);

                // The key is added after startService; replies come later as broadcasts handled by
                // the receiver.
                addPending(key);
                return true;
            }
        }

        return false;
    }

    public boolean download(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The downloader's CANCELLED reply does the
     * status, pending and count handling.
     */
    public void cancelDownload(String key) {
        if (mAudioCache == null || key == null || key.length() <= 0) return;

        CacheItem.CacheStatus status = mAudioCache.getStatus(key);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.dranenex.sampledev.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dranenex.sampledev.extra.FROM_URI", key);
            intent.putExtra("com.dranenex.sampledev.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dranenex.sampledev.extra.AUDIO_CACHE_FILENAME", mCurrentFile);
            startService(intent);
        }
    }

    /**
     * Returns false for a null or empty key, no map, no network, or an entry not marked cached.
     * Otherwise it returns true at once: the delete runs in the background and reports through the
     * callback, and an empty path returns true with no change.
     */
    public boolean deleteCached(final String key) {
        if (mAudioCache == null || key == null || key.length() <= 0) return false;
        if (!NetworkChecker.isConnected()) return false;

        if (!mAudioCache.isCached(key)) return false;

        String path = mAudioCache.getPath(key);
        if (path != null && path.length() > 0) {
            File path_file = new File(path);
            boolean path_exists = path_file.exists();
            if (path_exists) {
                final String file_path  = path;
                CacheFileChecker file_checker = new CacheFileChecker(new CacheFileChecker.FileCheckListener() {
                    @Override
                    public void onFinished(boolean wasDeleted) {
                        // The entry is reset to not cached and READY only after the file is
                        // actually deleted; a failed delete leaves it as cached.
                        if (wasDeleted) {
                            mAudioCache.setCached(key, false);
                            mAudioCache.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, file_path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file_path));
                        }
                    }
                });
                file_checker.execute(file_path);
            } else {
                // The file is already gone, so only the entry is reset; no DELETED broadcast is
                // sent.
                mAudioCache.setCached(key, false);
                mAudioCache.setStatus(key, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    public String getCacheDirectory() {
        if (mAudioCache != null) return mAudioCache.getCacheDirectory();
        return "";
    }

    final void loadFile(String filename) {
        // A second request for the name in mLoadingFile is dropped; the loader's reply clears the
        // name.
        if (filename != null && filename.length() > 0 && !filename.equals(mLoadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranenex.sampledev.extra.FILENAME", filename);
            mLoadingFile = filename;
            startService(intent);

            if (filename.equals(mPendingLoad)) mPendingLoad = "";
        }
    }

    /**
     * Same file: nothing happens. If a file is current, its map is registered and saved, then the
     * new file is switched in without merging. If none is current yet, the switch merges, so
     * entries added before any file was chosen move into the new file's map. Example: with an
     * empty mCurrentFile, useCacheFile("b") merges into "b".
     */
    public void useCacheFile(String filename) {
        if (filename.length() > 0) {
            if (mAudioCache != null) {
                if (filename.equals(mCurrentFile)) return;

                if (mCurrentFile != null && mCurrentFile.length() > 0) {
                    registerCache(mCurrentFile, mAudioCache);
                    saveCache(mCurrentFile, mAudioCache);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * Files flagged by markNotFound and the current file are skipped. Otherwise the loader is
     * asked to load the file with MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the merge
     * when the reply arrives.
     */
    public void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean file_not_found = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String prefName = "notfound_" + filename;
                    file_not_found = prefs.getBoolean(prefName, false);
                }
            }

            if (!file_not_found && !filename.equals(mCurrentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dranenex.sampledev.extra.FILENAME", filename);
                intent.putExtra("com.dranenex.sampledev.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        mStatusListener = listener;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no active map; the methods below
     * return false or "" in the same case.
     */
    public CacheItem getItem(String filename) {
        if (mAudioCache != null) return mAudioCache.getItem(filename);
        return CacheItem.empty();
    }

    public boolean containsKey(String filename) {
        if (mAudioCache != null) return mAudioCache.containsKey(filename);
        return false;
    }

    public boolean isCached(String filename) {
        if (mAudioCache != null) return mAudioCache.isCached(filename);
        return false;
    }

    public String getPath(String filename) {
        if (mAudioCache != null) return mAudioCache.getPath(filename);
        return "";
    }

    public String getFileName(String filename) {
        if (mAudioCache != null) return mAudioCache.getFileName(filename);
        return "";
    }

    private void saveFile(String filename) {
        // Always saves the active map, whatever file name is given.
        saveCache(filename, mAudioCache);
    }

    public void setError(String key, int error) {
        if (mAudioCache != null) mAudioCache.setError(key, error);
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (mAudioCache != null) mAudioCache.setProgress(key, progress, status);
    }

    public void setCached(String key, boolean ready) {
        if (mAudioCache != null) mAudioCache.setCached(key, ready);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (mAudioCache != null) mAudioCache.setStatus(key, status);
    }

    private void addPending(String key) {
        // The set is created on first use; adding a key that is already there changes nothing.
        if (mCurrentDownloads == null) mCurrentDownloads = new ArraySet<>();
        mCurrentDownloads.add(key);
    }

    final boolean isPending(String key) {
        return mCurrentDownloads != null && key != null && mCurrentDownloads.contains(key);
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager mBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        mNotifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creates the "audio_cache" channel that getNotificationBuilder posts to: low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotifManager.createNotificationChannel(channel);
        }

        if (mAudioCache == null || mAudioCache == AudioCacheMap.EMPTY) {
            mAudioCache = new AudioCacheMap(defaultCacheSize(), mAudioCacheMapListener);
        }
        mAudioCache.statusListener = mStatusListenerProxy;

        // Each receiver is registered once, guarded by its null field, with a CATEGORY_DEFAULT
        // filter that matches the category every broadcast here adds.
        if (mFileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenex.sampledev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranenex.sampledev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranenex.sampledev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranenex.sampledev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranenex.sampledev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mFileDownloaderReceiver = new FileDownloaderReceiver();
            if (mFileDownloaderReceiver != null) mBroadcastManager.registerReceiver(mFileDownloaderReceiver, filter);
        }

        if (mAudioCacheSaverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenex.sampledev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranenex.sampledev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranenex.sampledev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();
            if (mAudioCacheSaverReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioCacheSaverReceiver, filter);
                // The in-flight save and load names are reset when their receivers are registered,
                // so replies from before this instance existed are not acted on.
                mSavingFile = "";
            }
        }

        if (mAudioCacheLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenex.sampledev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranenex.sampledev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranenex.sampledev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranenex.sampledev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mAudioCacheLoaderReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioCacheLoaderReceiver, filter);
                mLoadingFile = "";
            }
        }

        if (mAudioCacheUpdaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenex.sampledev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranenex.sampledev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranenex.sampledev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mAudioCacheUpdaterReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioCacheUpdaterReceiver, filter);
            }
        }
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE use
     * mCurrentFile when no file name is given. SAVE_CACHE with ONLY_IF_CHANGED saves only if
     * isDirty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dranenex.sampledev.AudioCache.action.START")) {
            // empty command to start service
        }

        else if (action.equals("com.dranenex.sampledev.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.dranenex.sampledev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (mCurrentFile != null && mCurrentFile.length() > 0)) {
                filename = mCurrentFile;
            }

            boolean only_if_changed = intent.getBooleanExtra("com.dranenex.sampledev.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || isDirty()) {
                saveFile(filename);
            }
        }

        else if (action.equals("com.dranenex.sampledev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dranenex.sampledev.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (mCurrentFile != null && mCurrentFile.length() > 0)) {
                filename = mCurrentFile;
            }

            loadFile(filename);
        }

        else if (action.equals("com.dranenex.sampledev.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra("com.dranenex.sampledev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dranenex.sampledev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dranenex.sampledev.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.dranenex.sampledev.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, playIntent);
        }

        else if (action.equals("com.dranenex.sampledev.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.dranenex.sampledev.extra.FROM_URI");
            deleteCached(key);
        }

        // START_NOT_STICKY tells the system not to recreate the service after it kills it, unless
        // more start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder gives bound clients direct access to this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply arrives during teardown; the saver's reply
        // to the final save is therefore not handled here.
        if (mFileDownloaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mFileDownloaderReceiver);
            mFileDownloaderReceiver = null;
        }

        if (mAudioCacheSaverReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioCacheSaverReceiver);
            mAudioCacheSaverReceiver = null;
            mSavingFile = "";
        }

        if (mAudioCacheLoaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioCacheLoaderReceiver);
            mAudioCacheLoaderReceiver = null;
            mLoadingFile = "";
        }

        if (mAudioCacheUpdaterReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioCacheUpdaterReceiver);
            mAudioCacheUpdaterReceiver = null;
        }
        // Saves the current file if it changed since the last confirmed save, before the listeners
        // are removed and the map is released.
        persistIfChanged();

        if (mAudioCache != null) {
            mAudioCache.statusListener = null;
            mAudioCache.cacheListener = null;
        }
        mAudioCache = null;
        super.onDestroy();
    }
}
