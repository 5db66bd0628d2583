/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences
 * under the key STATUS, which the static readStatus helpers let other components query. A loaded
 * or expanded playlist becomes the static currentPlaylist that later EXPAND and SAVE requests work
 * on, so a LOAD has to succeed before those have anything to act on. Outcomes go out as local
 * broadcasts. CANCEL is acted on in onStartCommand, before queued work runs, by flagging the
 * running loader and builder.
 */
package com.dranenex.rayyanstudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602556543_9025978937_PlaylistManager extends IntentService {

    /**
     * Prefix for every action and broadcast name below; the extra keys use their own, shorter
     * prefix.
     */
    public static String getActionPrefix() {
        return
            "com.dranenex.rayyanstudio.Audioplayer_1602556543_9025978937.PlaylistManager.";
    }

    public static final String PLAYLISTMANAGER_ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    public static final String PLAYLISTMANAGER_ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    public static final String PLAYLISTMANAGER_ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    public static final String PLAYLISTMANAGER_ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    public static final String PLAYLISTMANAGER_EXTRA_FILENAME =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.FILENAME";

    public static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.FILES_RES_ID";

    public static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.TITLES_RES_ID";

    public static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String PLAYLISTMANAGER_EXTRA_STATUS =
        "com.dranenex.rayyanstudio.PlaylistManager.extra.STATUS";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLISTMANAGER_BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * Used only when a LOAD intent has no max-age extra: 86,400 s × 1000 gives 86,400,000 ms,
     * computed as a long because of the long literal.
     */
    private static final int defaultMaxAgeSeconds = 60 * 60 * 24;    // 1 day
    private static final long defaultMaxAgeDeltaMilliseconds =
        defaultMaxAgeSeconds * 1000l;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist is shared by every instance of this service and outlives a destroyed
     * instance while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1602556543_9025978937_PlaylistManager() {
        super(Audioplayer_1602556543_9025978937_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(
            Audioplayer_1602556543_9025978937_PlaylistManager.PLAYLISTMANAGER_ACTION_LOAD,
            null,
            c,
            Audioplayer_1602556543_9025978937_PlaylistManager.class);
        i.putExtra(
            Audioplayer_1602556543_9025978937_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME,
            filename);
        i.putExtra(
            Audioplayer_1602556543_9025978937_PlaylistManager.PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
            0L);
        return i;
    }

    /**
     * Returns the playlist only when the file loaded and is fresh enough; otherwise null, with the
     * reason left in status: STALE, NOT_FOUND, ERROR_LOADING, or still the caller's LOADING when
     * the loader reports cancellation or its own error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (! (this.loader.isCancelled() ||
                       this.loader.hasError())) {
                    // Example: a timestamp 1,000 ms before now with a max age of 86,400,000 is
                    // fresh; a timestamp in the future gives a negative age and is STALE unless
                    // the max age is 0 or less.
                    long ageMilliSeconds = now - this.loader.timestamp;
                    if (maxAgeMilliSeconds <= 0 ||
                        (ageMilliSeconds >= 0 &&
                         ageMilliSeconds <= maxAgeMilliSeconds)) {
                        // FRESH is set only after getPlaylist returns. If it throws, the status
                        // becomes ERROR_LOADING and AudioService is not notified.
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass; in the other order this
                // branch could not be reached.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the same preferences file that saveStatus writes, so the status can be checked without
     * a reference to the running service. Returns UNKNOWN when no status has been stored yet; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusString;
        SharedPreferences pref = contextWrapper.getSharedPreferences(
            "com.dranenex.rayyanstudio.Audioplayer_1602556543_9025978937.PlaylistManager",
            Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            statusString = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1602556543_9025978937_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Audioplayer_1602556543_9025978937_PlaylistManager.currentPlaylist = p;
    }

    /**
     * These checks reflect the last status written, which stays in preferences after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) ==
               PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
     * error broadcast. The loader is replaced by one wrapping this playlist, so a cancel during
     * the save reaches it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;
        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                errorSaving = false;
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }

        // errorSaving starts true so that both the rejected-argument path and the IOException path
        // end here.
        if (errorSaving) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The status extra tells receivers which stage failed; filename and playlist id are added only
     * when non-null. Needs broadcaster from onCreate.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
            Audioplayer_1602556543_9025978937_PlaylistManager.
                PLAYLISTMANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            Audioplayer_1602556543_9025978937_PlaylistManager.
                PLAYLISTMANAGER_EXTRA_STATUS,
            this.status.name());
        if (filename != null) {
            intent.putExtra(
                Audioplayer_1602556543_9025978937_PlaylistManager.
                    PLAYLISTMANAGER_EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                Audioplayer_1602556543_9025978937_PlaylistManager.
                    PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
                playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
                // Written before reading extras so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    PLAYLISTMANAGER_EXTRA_FILENAME);
                final long maxAgeMilliSeconds = intent.getLongExtra(
                    PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS,
                    defaultMaxAgeDeltaMilliseconds);
                if (filename != null &&
                    !"".equals(filename)) {
                    final Playlist loadedPlaylist = this.loadPlaylist(
                        filename, maxAgeMilliSeconds);
                    // The load counts as cancelled if the service flag, the loader, or a builder
                    // kept from an earlier EXPAND reports cancellation; the result is then dropped
                    // even if one was read.
                    if (this.cancelled ||
                        (this.loader != null &&
                         this.loader.isCancelled()) ||
                        (this.expander != null &&
                         this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(
                                    PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                Audioplayer_1602556543_9025978937_PlaylistManager.currentPlaylist = loadedPlaylist;
                                i.putExtra(
                                    PLAYLISTMANAGER_EXTRA_FILENAME,
                                    filename);
                                i.putExtra(
                                    PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                                this.broadcaster.sendBroadcast(i);
                            }
                        } else {
                            // The status extra carries the reason loadPlaylist left, e.g. STALE
                            // for a file older than the max age or NOT_FOUND for a missing file.
                            Intent i = new Intent();
                            i.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(
                                PLAYLISTMANAGER_EXTRA_STATUS,
                                this.status.name());
                            i.putExtra(
                                PLAYLISTMANAGER_EXTRA_FILENAME,
                                filename);
                            this.broadcaster.sendBroadcast(i);
                        }
                    }
                } else {
                    // A LOAD without a filename, or with an empty one, goes straight to
                    // ERROR_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so the static field can be replaced later without changing the
                // playlist this expansion works on.
                final Playlist currentPlaylist =
                    Audioplayer_1602556543_9025978937_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // All four resource ids should be supplied: an id left at 0 is not a valid
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    boolean saveAfterExpanding = false;
                    final String playlistId = currentPlaylist.id;
                    filesResId = intent.getIntExtra(
                        PLAYLISTMANAGER_EXTRA_FILES_RES_ID,
                        filesResId);
                    titlesResId = intent.getIntExtra(
                        PLAYLISTMANAGER_EXTRA_TITLES_RES_ID,
                        titlesResId);
                    descriptionsResId = intent.getIntExtra(
                        PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                        descriptionsResId);
                    trackTypesResId = intent.getIntExtra(
                        PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID,
                        trackTypesResId);
                    String filename = intent.getStringExtra(
                        PLAYLISTMANAGER_EXTRA_FILENAME);
                    // A null filename still passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                            saveAfterExpanding);
                    Playlist expandedPlaylist = null;
                    // Checked before any work so a CANCEL that arrived earlier skips building
                    // entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder keeps the current id and title and copies the other
                            // metadata, so the expanded playlist replaces the old one under the
                            // same id.
                            this.expander =
                                new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                String[] files =
                                    resources.getStringArray(filesResId);
                                String[] titles =
                                    resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                this.expander.creator = currentPlaylist.creator;
                                this.expander.description = currentPlaylist.description;
                                this.expander.cover = currentPlaylist.cover;
                                this.expander.category = currentPlaylist.category;
                                expandedPlaylist = this.expander.
                                    addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // onStartCommand can cancel the builder from the main thread while it runs;
                    // that is seen only here, after build returns.
                    if (this.expander != null &&
                        this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: status, AudioService, then currentPlaylist and the broadcast,
                            // then the optional save, which moves the status on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(
                                    PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1602556543_9025978937_PlaylistManager.currentPlaylist = expandedPlaylist;
                                i.putExtra(
                                    PLAYLISTMANAGER_EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(i);
                            }
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Reached when the resources were unavailable or the builder produced
                            // no playlist.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing has been loaded, so the error broadcast carries neither filename nor
                    // id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now, which may be the result of an earlier
                // EXPAND.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist =
                    Audioplayer_1602556543_9025978937_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(
                    PLAYLISTMANAGER_EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // ignore cancel encountered here although onStartCommand
                // already handled it
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(
            this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked cancelled, except while status is SAVING, so
        // a save in progress is left alone.
        if (this.status != PlaylistStatus.SAVING && (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isAddingTracks() || this.expander.isBuilding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the status is on disk before the next step and before
     * readStatus runs elsewhere. Must use the same file name as readStatus.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences pref = this.getSharedPreferences(
            "com.dranenex.rayyanstudio.Audioplayer_1602556543_9025978937.PlaylistManager",
            Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Keeps the field, used for broadcast extras, in step with the stored copy used by readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    /**
     * Sent only after the file was written without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(
            Audioplayer_1602556543_9025978937_PlaylistManager.PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
            Audioplayer_1602556543_9025978937_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME,
            filename);
        this.broadcaster.sendBroadcast(i);
    }
}
