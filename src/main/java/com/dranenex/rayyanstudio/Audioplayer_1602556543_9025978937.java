/*
 * Plugs this player's PlaylistManager and resource arrays into AudioPlayerActivity. A tapped
 * track's search answer reaches onTrackFound through SearchListener, which starts the tag read
 * with TrackInfoListener as callback and TrackInfoFallback as timeout. Both fill the info fields,
 * rebuild trackInfoText and show dialog 2. NoTrackInfo drops the progress dialog and shows a toast
 * instead. Both the callback and the fallback run on the main thread through the base handler.
 */
package com.dranenex.rayyanstudio;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player screen whose playlist comes through Audioplayer_1602556543_9025978937_PlaylistManager.
 */
public class Audioplayer_1602556543_9025978937 extends AudioPlayerActivity {
    /**
     * Set only by SearchListener.onError, for the not-found and no-playlist codes.
     */
    String lastErrorMessage;
    /**
     * These are read by updateTrackInfoText. Name and path come from the AudioItem, title, artist
     * and album from the tags, and the comment is always empty.
     */
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoPath;
    /**
     * Set to true by both the listener and the fallback just before dialog 2 is shown.
     */
    boolean showingTrackInfo;

    public Audioplayer_1602556543_9025978937() {
        // The array order is files, titles, descriptions, track types; the base class sends them
        // as playlistArrays[0] to [3] in the EXPAND extras.
        super(Audioplayer_1602556543_9025978937_PlaylistManager.class, Audioplayer_1602556543_9025978937_PlaylistManager.getActionPrefix(),
                "Audioplayer_1602556543_9025978937", R.string.Audioplayer_1602556543_9025978937_title, new int[] {
                        R.array.Audioplayer_1602556543_9025978937_files, R.array.Audioplayer_1602556543_9025978937_titles,
                        R.array.Audioplayer_1602556543_9025978937_descriptions, R.array.Audioplayer_1602556543_9025978937_track_types });
    }

    void onTrackFound(AudioItem item, SearchResult result) {
        // Whichever of the listener or the fallback runs first calls endLookup. That removes the
        // pending fallback and bumps the lookup counter, so the other path never shows its dialog.
        readTrackInfo(result, new TrackInfoListener(this, item), new TrackInfoFallback(this, item));
    }

    void updateTrackInfoText() {
        // infoLine prints a null value as an empty string. Dialog 2 reads this text only when
        // onCreateDialog builds it.
        trackInfoText = infoLine(R.string.label_name, infoName)
                + infoLine(R.string.label_title, infoTitle)
                + infoLine(R.string.label_artist, infoArtist)
                + infoLine(R.string.label_album, infoAlbum)
                + infoLine(R.string.label_comment, infoComment)
                + infoLine(R.string.label_location, infoPath);
    }

    @Override
    protected TrackSearch.PlaylistListener createSearchListener(AudioItem item) {
        return new SearchListener(this, item);
    }

    @Override
    protected Runnable noTrackInfo() {
        return new NoTrackInfo(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        // The base class passes playlistId + ".playlist" as the filename.
        return Audioplayer_1602556543_9025978937_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1602556543_9025978937_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602556543_9025978937_PlaylistManager.setCurrentPlaylist(playlist);
    }

    static final class SearchListener
            implements TrackSearch.PlaylistListener {
        final Audioplayer_1602556543_9025978937 outer;
        final AudioItem audioItem;

        SearchListener(Audioplayer_1602556543_9025978937 activity, AudioItem audioItem) {
            this.outer = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(SearchResult result) {
            // Passes the result on together with the item the search was started for.
            this.outer.onTrackFound(this.audioItem, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_NOT_FOUND and ERROR_NO_PLAYLIST keep their message. Every other error is
            // dropped.
            if ((code == TrackSearch.ERROR_NOT_FOUND) || (code == TrackSearch.ERROR_NO_PLAYLIST)) {
                this.outer.lastErrorMessage = message;
            }
        }
    }

    static final class TrackInfoListener
            implements TrackInfoCallback {
        final Audioplayer_1602556543_9025978937 outer;
        final AudioItem audioItem;

        TrackInfoListener(Audioplayer_1602556543_9025978937 activity, AudioItem audioItem) {
            this.outer = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // When trackInfo is null, title, artist and album are blanked. Name and path always come
            // from the item, and the comment is always cleared.
            this.outer.removeDialog(3);
            // Cancels the pending TrackInfoFallback so it cannot replace this dialog after the
            // timeout.
            this.outer.endLookup();
            this.outer.infoName = this.audioItem.title;
            if (trackInfo != null) {
                // Tag values may be null; infoLine then shows an empty value.
                this.outer.infoTitle = trackInfo.title;
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
            } else {
                this.outer.infoTitle = "";
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
            }
            this.outer.infoComment = "";
            this.outer.infoPath = this.audioItem.location;
            // The info fields are all filled before updateTrackInfoText and showDialog(2) run.
            this.outer.updateTrackInfoText();
            this.outer.showingTrackInfo = true;
            // Dropping the managed dialog makes showDialog(2) call onCreateDialog again with the
            // new text. Without this, the previous track's text would reappear.
            this.outer.removeDialog(2);
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback
            implements Runnable {
        final Audioplayer_1602556543_9025978937 outer;
        final AudioItem audioItem;

        TrackInfoFallback(Audioplayer_1602556543_9025978937 activity, AudioItem audioItem) {
            this.outer = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Shows the same fields as a null result in TrackInfoListener, but here the old dialog
            // 2 is removed before the fields are filled.
            this.outer.removeDialog(3);
            // Runs after TRACK_INFO_TIMEOUT_MILLISECS (5000 ms). The counter bump makes a tag read
            // that finishes later return early.
            this.outer.endLookup();
            // Removing the dialog before filling the fields is harmless, because trackInfoText is
            // read only when showDialog(2) recreates the dialog.
            this.outer.removeDialog(2);
            this.outer.infoName = this.audioItem.title;
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoComment = "";
            this.outer.infoPath = this.audioItem.location;
            this.outer.updateTrackInfoText();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    static final class NoTrackInfo
            implements Runnable {
        final Audioplayer_1602556543_9025978937 outer;

        NoTrackInfo(Audioplayer_1602556543_9025978937 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // This is posted by onItemClick when the search cannot start, and run after endLookup
            // when the tag read fails; it leaves the info fields unchanged.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
