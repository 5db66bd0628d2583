package com.dranenex.rayyanstudio;

/**
 * The track a TrackSearch found: its place in the playlist and its file.
 */
public class SearchResult {
    public final int index;
    public final String file;

    SearchResult(int index, String file) {
        this.index = index;
        this.file = file;
    }
}
