package com.dranenex.rayyanstudio;

/**
 * Finds an item's track in a playlist and answers through a PlaylistListener.
 */
public class TrackSearch {
    public interface PlaylistListener {
        void onResult(SearchResult result);

        void onError(String errorMessage, int errorCode);
    }

    static final int ERROR_NO_PLAYLIST = -1;
    static final int ERROR_NOT_FOUND = -3;

    private final Playlist playlist;

    public TrackSearch(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Returns true when the listener was given a result, false when it was given an error. */
    public boolean search(AudioItem item, PlaylistListener listener) {
        if (playlist == null) {
            listener.onError("No playlist is loaded", ERROR_NO_PLAYLIST);
            return false;
        }
        if (!playlist.files.contains(item.location)) {
            listener.onError("Track not in playlist: " + item.location, ERROR_NOT_FOUND);
            return false;
        }
        listener.onResult(new SearchResult(item.location));
        return true;
    }
}
