package com.dranenex.rayyanstudio;

/**
 * The hand-over to the playback service. Playback itself is not part of this code: the playlists
 * handed in are only kept.
 */
public class AudioService {
    private static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
