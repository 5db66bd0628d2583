/*
 * An IntentService that loads a playlist from a file, rebuilds the current playlist with tracks
 * from string-array resources, saves it, and handles cancel requests. It handles one intent at a
 * time on a worker thread. Each step records a PlaylistStatus, both in a field and in
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Each
 * outcome is sent as a local broadcast. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so expand needs an earlier load or a
 * setCurrentPlaylist call.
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

public class Audioplayer_1602556541_8754ce83a2_PlaylistManager extends IntentService {
	/**
	 * Receivers must match these exact action strings; getActionPrefix exposes the shared prefix
	 * so they can build them.
	 */
	private static final String ACTION_PREFIX = "com.dranenex.rayyanstudio.Audioplayer_1602556541_8754ce83a2.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Senders and receivers must use these exact extra keys, which use their own prefix, not
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.dranenex.rayyanstudio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file holds only KEY_STATUS, which stores the name of a PlaylistStatus
	 * constant.
	 */
	private static final String PREFS_FILE = "com.dranenex.rayyanstudio.Audioplayer_1602556541_8754ce83a2.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives each service instance, which the IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true; once set, every later load or expand handled by this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1602556541_8754ce83a2_PlaylistManager() {
		super("Audioplayer_1602556541_8754ce83a2_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602556541_8754ce83a2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
           	if (ACTION_LOAD.equals(action)){
           		setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra get the one-day default.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a cancel can arrive while the load runs;
					// expander may still hold the builder from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null){
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audioplayer_1602556541_8754ce83a2_PlaylistManager.currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}					    
					} else {
						// The status set by loadPlaylist, e.g. STALE or NOT_FOUND, tells receivers
						// why nothing was loaded; it stays LOADING if the loader stopped with an
						// error but threw nothing.
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(Audioplayer_1602556541_8754ce83a2_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);					
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
			    // Reads the static once, so a setCurrentPlaylist call during the expand does not
			    // change which playlist is expanded.
			    final Playlist  originalPlaylist = currentPlaylist;
			    if (originalPlaylist == null){
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    	return;
			    }
			    final String originalPlaylistId = originalPlaylist.id;
			    // The ids default to 0, and Resources.getStringArray throws for an id that does
			    // not exist, so callers must supply all four arrays.
			    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // A null filename passes this check; savePlaylist then reports ERROR_SAVING. An
			    // empty filename skips saving.
			    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    Playlist updatedPlaylist = null;
			    if (cancelled){
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);					
			    } else if (originalPlaylist != null){
			    	final Resources resources = getResources();
		    		if (resources != null){
		    			// The new builder keeps the original id and title, and the lines below
		    			// copy description, cover, creator and category; the tracks come from the
		    			// four arrays.
		    			this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
		    			if (this.expander != null){
		    				final String[] files = resources.getStringArray(filesResId);
		    				final String[] titles = resources.getStringArray(titlesResId);
		    				final String[] descriptions = resources.getStringArray(descrResId);
		    				final String[] trackTypes = resources.getStringArray(trackTypesResId); 
		    				expander.description = originalPlaylist.description;
		    				expander.cover = originalPlaylist.cover;
		    				expander.creator = originalPlaylist.creator;
		    				expander.category = originalPlaylist.category;
		    				updatedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    			}
		    		}
				}
				// expander.cancel() from onStartCommand or onDestroy can stop addTracks or build
				// partway through.
				if (expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);					
				} else if (updatedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(updatedPlaylist);
					if (updatedPlaylist != null){
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(Audioplayer_1602556541_8754ce83a2_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, as in the load branch.
						Audioplayer_1602556541_8754ce83a2_PlaylistManager.currentPlaylist = updatedPlaylist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers get that first and then
					// SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(updatedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
    		    // Saves whatever the static holds; if it is null, savePlaylist reports
    		    // ERROR_SAVING.
    		    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
            
		}
	}

	/**
	 * Returns a playlist only if the loader finishes without cancel or error and the data is
	 * fresh. Example: with maxAge 86400000 and a timestamp two days before start, the age is
	 * 172800000, so the status is STALE and the result is null. A timestamp after start gives a
	 * negative age, which is also stale. FileNotFoundException must be caught before IOException
	 * because it is a subclass.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null){
			try {
				long startTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					long ageRead = startTimeMillisecs - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageRead < 0 || ageRead > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Checks the inputs, then puts a loader that wraps the playlist in the loader field, so a
	 * cancel from onStartCommand can reach the save as well.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null){
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is set before broadcastSaved, so readStatus already returns it when the
			// broadcast arrives.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads from preferences, not the field, so it returns the last status written even after the
	 * service has stopped. valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)){
			String status = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts; the preferences copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step
				// broadcasts or reads it.
				preferencesEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so every broadcast made from onHandleIntent has a manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
 	public void onDestroy() {
    	// A running loader is marked cancelled unless the status is SAVING.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())){
        	expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
	       	if (ACTION_CANCEL.equals(action)){
	    		cancelled = true;
            	if (loader != null){
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;                
            	}
            	if (expander != null){
            		expander.cancel();                
            	}
            	stopSelf();
	       	}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is always included; the filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId){
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(Audioplayer_1602556541_8754ce83a2_PlaylistManager.ACTION_BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void broadcastSaved(String filename){
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(Audioplayer_1602556541_8754ce83a2_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Receivers append e.g. "broadcast.PLAYLIST_LOADED" to this prefix, because the full constants
	 * are private.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
