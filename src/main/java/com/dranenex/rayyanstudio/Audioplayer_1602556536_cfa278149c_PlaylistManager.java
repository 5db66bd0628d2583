/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread,
 * keeping a status both in a volatile field and in private SharedPreferences so the static helpers
 * can report it without a service instance. A load request reads a file through
 * Playlist.PlaylistLoader, rejects it if too old, notifies AudioService and broadcasts a loaded or
 * not-loaded result over LocalBroadcastManager. An expand request rebuilds the static current
 * playlist with Playlist.PlaylistBuilder from string-array resources and can then save it, while a
 * save request writes the current playlist to a file. A cancel intent is seen in onStartCommand on
 * the main thread, which flags the running loader or builder and stops the service.
 */
package com.dranenex.rayyanstudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents reach onHandleIntent one at a time on a single worker thread, so a load, expand and save
 * never overlap inside one instance; only onStartCommand and onDestroy touch the shared fields
 * from another thread.
 */
public class Audioplayer_1602556536_cfa278149c_PlaylistManager extends IntentService {
    /**
     * Request actions: load, expand and save are handled in onHandleIntent, while cancel is acted
     * on in onStartCommand.
     */
    private static final String ACTION_LOAD             = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND           = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE             = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL           = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent only through the local broadcaster, each with CATEGORY_DEFAULT added.
     */
    private static final String ACTION_ERROR               = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED     = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys shared by request intents and result broadcasts; the filename and status keys
     * appear in both directions.
     */
    private static final String EXTRA_FILENAME          = "com.dranenex.rayyanstudio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenex.rayyanstudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS            = "com.dranenex.rayyanstudio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID       = "com.dranenex.rayyanstudio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID        = "com.dranenex.rayyanstudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.dranenex.rayyanstudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenex.rayyanstudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.dranenex.rayyanstudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenex.rayyanstudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file holding the single "STATUS" key written by putStatus
     * and read by getStatus.
     */
    private static final String PREFS_NAME              = "com.dranenex.rayyanstudio.Audioplayer_1602556536_cfa278149c.PlaylistManager";
    /**
     * Assigned in onCreate; every broadcast method dereferences it, so none may run before
     * onCreate.
     */
    private   LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send this
     * value, not the persisted one.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent it is never cleared, so any later load or expand handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance; a successful load or expand
     * replaces it, and save and expand read it.
     */
    private static Playlist currentPlaylist;

    public  Audioplayer_1602556536_cfa278149c_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super(Audioplayer_1602556536_cfa278149c_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        //=========================================================================================
        // Build the intent to load a playlist
        //=========================================================================================
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602556536_cfa278149c_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the age check in loadPlaylist, since it only applies when
        // maxAgeMillisecs is above zero; an intent without this extra gets one day instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or when the loader ends
     * cancelled or with an error. In that last case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so a cancel arriving mid-load can mark this
        // loader as cancelled.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before the load starts, so the age is measured from the start
                // of the request rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(! loader.isCancelled() && ! loader.hasError()) {
                    // Example: a file stamped at 1000 read at now 5000 with a limit of 3000 gives
                    // age 4000, above the limit, so it is STALE; a stamp later than now gives a
                    // negative age and is also STALE.
                    long age = now - loader.timestamp;
                    // Is the playlist old?
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass; otherwise
                // a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can ask without binding to the service; with no
     * stored key it answers UNKNOWN, and valueOf works because only enum names are ever written.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(s);
        }
        return ret;
    }

    public static String getPrefsName() {
        // The name of the preferences that the status is written to.
        return PREFS_NAME;
    }

    /**
     * Replaces the shared static playlist that expand and save read.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1602556536_cfa278149c_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name fails before any loader is made, with
        // ERROR_SAVING and the name, possibly null, in the error broadcast.
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The wrapping loader goes into the shared field, and since the status is already
            // SAVING, onDestroy leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast carries only the filename, not the playlist ID.
                    broadcastSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Writes the field and the preferences together so getStatus from other components sees the
     * same value as this instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(final String fileName) {
        // Broadcast playlist saved message
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable through getStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        // Broadcast error response
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so each caller sets the error status before calling
        // this; either ID extra is left out when null.
        i.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // True only while an expansion is in progress, as recorded in the preferences.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // An expansion also counts as loading, so callers see EXPANDING through this check too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // An expansion also counts as saving, since it may end by writing the expanded playlist to
        // a file.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come after super.onCreate and before any intent is handled, because every broadcast
        // uses this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If in the middle of saving a playlist, allow
        // it to finish. Otherwise, cancel a running loader
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel a running expansion
        if(playlistBuilder != null && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a null intent or an unknown action, including cancel, falls
        // through with no effect.
        Playlist playlist;
        Intent i;
        if (intent != null) {
            final String action = intent.getAction();
            // Load an existing playlist file
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                // A null or empty name is rejected before any file access with ERROR_LOADING.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // Verify filename specified
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Try to load the playlist from file
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Check for cancelled
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Cancellation is checked on three sources: the service flag, the loader
                        // and any builder left from an earlier expand, and it wins even when a
                        // playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if(playlist != null) {
                            // Broadcast playlist loaded message
                            if (playlist != null) {
                                i = new Intent();
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Remember the loaded playlist as the current one
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, fileName);
                                // The receiver gets the playlist ID alongside the filename.
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            // Broadcast error response
                            i = new Intent();
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still
                            // LOADING if the loader ended cancelled or with an error.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
            // Expand an existing playlist with more detailed info
            } else if(ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isLoading, isSaving and isExpanding all report
                // true while this runs.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                playlist = null;
                // This local shadows the static field; the static one is only replaced later
                // through setCurrentPlaylist.
                Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing resource extra defaults to 0, which is passed straight to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // If a file name was specified, save the expanded playlist
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Check if cancelled before expanding playlist
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current playlist's ID and title, so
                            // receivers can match the result to the playlist they know.
                            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] description = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy non-calculated values from existing playlist
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.files = currentPlaylist.files;
                                playlistBuilder.trackTypes = currentPlaylist.trackTypes;
                                playlistBuilder.titles = currentPlaylist.titles;
                                // Expand the playlist
                                playlist = playlistBuilder.addTracks(files, titles, description, trackTypes).build();
                            }
                        }
                    }
                    // Check for cancelled after expanding playlist
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        // Report the expanded playlist
                        if (playlist != null) {
                            // Order on success: EXPANDED status, AudioService notice, broadcast
                            // with the new ID, then the optional save.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Signal that playlist was expanded
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast playlist expanded message
                            if (playlist != null) {
                                i = new Intent();
                                i.setAction(ACTION_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make the expanded playlist the current one
                                setCurrentPlaylist(playlist);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            // Check if we need to save the expanded playlist
                            if (saveAfterExpanding) {
                                // The save writes the expanded playlist, not the old one, and its
                                // status, SAVING then SAVED or ERROR_SAVING, replaces EXPANDED.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // Without a current playlist nothing can be expanded, so the error goes out
                    // with neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING is set here before the playlist is read; savePlaylist sets SAVING again
                // or ERROR_SAVING if the playlist or name is missing.
                setStatus(PlaylistStatus.SAVING);
                // Try to save the playlist to file
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy with an earlier request.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // The loader is marked through its state field, which the load path checks with
            // isCancelled.
            if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(playlistBuilder != null) playlistBuilder.cancel();
            // Service should be immediately destroyed
            stopSelf();
        }
        // Every intent, cancel included, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }
}
