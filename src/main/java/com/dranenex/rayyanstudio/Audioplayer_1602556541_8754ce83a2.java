/*
 * The player screen for one fixed playlist: it ties the shared AudioPlayerActivity to its playlist
 * manager's static load, get and set calls, and supplies the nested handlers for the track search
 * and the tag read. A track click runs the search. SearchListener passes a found result to
 * onTrackFound, which starts readTrackInfo with TrackInfoListener as the answer and
 * TrackInfoFallback as the timeout. Both fill the track fields, rebuild trackInfoText and show
 * dialog 2, while NoTrackInfo closes the progress dialog with a toast.
 */
package com.dranenex.rayyanstudio;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player screen whose playlist comes through Audioplayer_1602556541_8754ce83a2_PlaylistManager.
 */
public class Audioplayer_1602556541_8754ce83a2 extends AudioPlayerActivity {
    String searchError;
    /**
     * These fields feed updateTrackInfoText; TrackInfoListener and TrackInfoFallback each
     * overwrite all six before calling it, so no value from an earlier track survives into the
     * text.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackNotes;
    String trackLocation;
    boolean trackInfoReady;

    public Audioplayer_1602556541_8754ce83a2() {
        // The id string is also the playlist file's base name, so the file loaded and saved is
        // this id plus ".playlist". The four arrays go, in this order (files, titles,
        // descriptions, track types), to the EXPAND extras by index 0 to 3.
        super(Audioplayer_1602556541_8754ce83a2_PlaylistManager.class, Audioplayer_1602556541_8754ce83a2_PlaylistManager.getActionPrefix(),
                "Audioplayer_1602556541_8754ce83a2", R.string.Audioplayer_1602556541_8754ce83a2_title, new int[] {
                        R.array.Audioplayer_1602556541_8754ce83a2_files, R.array.Audioplayer_1602556541_8754ce83a2_titles,
                        R.array.Audioplayer_1602556541_8754ce83a2_descriptions, R.array.Audioplayer_1602556541_8754ce83a2_track_types });
    }

    void onTrackFound(AudioItem item, SearchResult result) {
        // The fallback is posted with the timeout delay. Whichever of listener and fallback runs
        // first calls endLookup, which increments lookup and removes the pending fallback, so the
        // other one has no effect.
        readTrackInfo(result, new TrackInfoListener(this, item), new TrackInfoFallback(this, item));
    }

    void updateTrackInfoText() {
        // Each infoLine yields the label, ": ", the value and a newline, with null shown as empty,
        // so the text always has six lines even for a track without tags.
        trackInfoText = infoLine(R.string.label_title, trackTitle)
                + infoLine(R.string.label_artist, trackArtist)
                + infoLine(R.string.label_album, trackAlbum)
                + infoLine(R.string.label_genre, trackGenre)
                + infoLine(R.string.label_notes, trackNotes)
                + infoLine(R.string.label_location, trackLocation);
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
        return Audioplayer_1602556541_8754ce83a2_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1602556541_8754ce83a2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602556541_8754ce83a2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Receives search results for one item and passes them on through onTrackFound.
     */
    static final class SearchListener implements TrackSearch.PlaylistListener {

        final Audioplayer_1602556541_8754ce83a2 activity;
        final AudioItem item;

        SearchListener(Audioplayer_1602556541_8754ce83a2 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(SearchResult result) {
            activity.onTrackFound(item, result);
        }

        @Override
        public final void onError(String errorMessage, int errorCode) {
            // Only ERROR_NOT_FOUND and ERROR_NO_PLAYLIST store the message in searchError. All
            // other codes are ignored.
            if (errorCode == TrackSearch.ERROR_NOT_FOUND || errorCode == TrackSearch.ERROR_NO_PLAYLIST) {
                activity.searchError = errorMessage;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {

        final Audioplayer_1602556541_8754ce83a2 activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1602556541_8754ce83a2 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            // Without this call the still-pending fallback would fire after the timeout and show
            // dialog 2 a second time with empty tags.
            activity.endLookup();
            activity.trackTitle = item.title;
            // readTrackInfo calls the callback only with a non-null answer, so the else branch is
            // reached only when another caller passes null.
            if (trackInfo != null) {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            activity.trackNotes = "";
            activity.trackLocation = item.location;
            activity.updateTrackInfoText();
            // trackInfoReady is set only after every field is filled and updateTrackInfoText has
            // run, and before dialog 2 is shown.
            activity.trackInfoReady = true;
            // onCreateDialog reads trackInfoText once when it builds the dialog, so the cached
            // dialog 2 must be removed or it would keep the previous track's message.
            activity.removeDialog(2);
            activity.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {

        final Audioplayer_1602556541_8754ce83a2 activity;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1602556541_8754ce83a2 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // The fallback runs on the main thread; incrementing lookup here makes a tag answer
            // that arrives after the timeout fail its lookup check and get dropped.
            activity.endLookup();
            // Here the old dialog 2 is removed before the fields are filled, unlike the callback
            // path.
            activity.removeDialog(2);
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackNotes = "";
            activity.trackLocation = item.location;
            activity.updateTrackInfoText();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class NoTrackInfo
    implements Runnable {
        final Audioplayer_1602556541_8754ce83a2 activity;

        NoTrackInfo(Audioplayer_1602556541_8754ce83a2 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Reached when the search returns false or the tag read fails. Dialog 2 and the track
            // fields are left untouched.
            this.activity.removeDialog(3);
            // Removes dialog 3, then shows the message for the long duration.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
