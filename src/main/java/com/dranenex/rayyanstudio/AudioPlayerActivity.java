package com.dranenex.rayyanstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen code both audio players share: the playlist from the player's own PlaylistManager,
 * the track list, and the track-info lookup whose answers the players' nested classes handle.
 */
public abstract class AudioPlayerActivity extends Activity implements AdapterView.OnItemClickListener {
    /** How long a tag read may take before the fallback shows the track without tags. */
    static final long TRACK_INFO_TIMEOUT_MILLISECS = 5000;
    /** The extras every PlaylistManager reads. */
    private static final String EXTRA_PREFIX = "com.dranenex.rayyanstudio.PlaylistManager.extra.";

    protected final Handler handler = new Handler();
    protected final List<AudioItem> items = new ArrayList<>();
    /** Dialog 2's text, set by the player's updateTrackInfoText. */
    protected String trackInfoText = "";
    private ArrayAdapter<AudioItem> adapter;
    private final PlaylistReceiver receiver = new PlaylistReceiver();
    private Runnable pendingFallback;
    private int lookup;

    private final Class<?> playlistManager;
    private final String actionPrefix;
    private final String playlistId;
    private final int playlistTitle;
    private final int[] playlistArrays;

    /**
     * The player's PlaylistManager and its action prefix, then the player's own playlist: its id
     * (also its file's name), its title, and the four arrays it expands from.
     */
    protected AudioPlayerActivity(Class<?> playlistManager, String actionPrefix, String playlistId, int playlistTitle, int[] playlistArrays) {
        this.playlistManager = playlistManager;
        this.actionPrefix = actionPrefix;
        this.playlistId = playlistId;
        this.playlistTitle = playlistTitle;
        this.playlistArrays = playlistArrays;
    }

    protected abstract Intent createLoadIntent(String filename);

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    /** The player's SearchListener, answering the track search for the item. */
    protected abstract TrackSearch.PlaylistListener createSearchListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        ListView list = (ListView) findViewById(R.id.track_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(playlistId + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        endLookup();
        super.onDestroy();
    }

    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist.PlaylistBuilder(playlistId, getString(playlistTitle)).build());
                Intent expand = new Intent(actionPrefix + "action.EXPAND", null, AudioPlayerActivity.this, playlistManager);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", playlistArrays[0]);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", playlistArrays[1]);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", playlistArrays[2]);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", playlistArrays[3]);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", playlistId + ".playlist");
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        if (playlist != null) {
            for (int i = 0; i < playlist.files.size(); i++) {
                items.add(new AudioItem(Playlist.at(playlist.titles, i), playlist.files.get(i)));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = items.get(position);
        showDialog(3);
        if (!new TrackSearch(getCurrentPlaylist()).search(item, createSearchListener(item))) {
            handler.post(noTrackInfo());
        }
    }

    /** The player's NoTrackInfo: no info can be had. */
    protected abstract Runnable noTrackInfo();

    /**
     * Reads the found track's tags off the main thread. The answer goes to the callback on the
     * main thread; the fallback runs when no answer came in time, the player's NoTrackInfo when the
     * read failed.
     */
    protected final void readTrackInfo(final SearchResult result, final TrackInfoCallback callback, Runnable fallback) {
        endLookup();
        final int current = lookup;
        pendingFallback = fallback;
        handler.postDelayed(fallback, TRACK_INFO_TIMEOUT_MILLISECS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfo info = null;
                try {
                    info = TrackInfo.read(result.file);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                final TrackInfo answer = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != lookup) return;
                        if (answer != null) callback.onTrackInfo(answer);
                        else {
                            endLookup();
                            noTrackInfo().run();
                        }
                    }
                });
            }
        }).start();
    }

    /** Ends the running lookup: its fallback is dropped and a late answer is ignored. */
    protected final void endLookup() {
        lookup++;
        if (pendingFallback != null) handler.removeCallbacks(pendingFallback);
        pendingFallback = null;
    }

    /** One labelled line of dialog 2's text. */
    protected final String infoLine(int labelRes, String value) {
        return getString(labelRes) + ": " + (value == null ? "" : value) + "\n";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
